/*
 * Lets a module receive typed events with a keyed parameter map and be told to shut down.
 */
package com.altemex.edu.oraleval.sdk.sep15.intf;

import java.util.HashMap;

// 由 Arbitrator 驱动的处理模块
public interface IHandler<E> {
    void trigger(E event, HashMap<String, Object> params);

    void quit();
}
