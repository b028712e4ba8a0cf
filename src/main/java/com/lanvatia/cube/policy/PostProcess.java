/*
 * Subclasses transform a result string. The four-argument form ignores type, rank and proxy and
 * calls the one-argument form.
 */
package com.lanvatia.cube.policy;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Rank;

/**
 * 评测结果后处理
 */
public abstract class PostProcess {
    public abstract String process(String result);

    public String process(String result, CoreType type, Rank rank, boolean proxy) {
        return process(result);
    }
}
