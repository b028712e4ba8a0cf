/*
 * Receives Android Messages; ISDK.newHandler takes one to build a named Handler.
 */
package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.os.Message;

public interface MessageProcessor {
    void handleMessage(Message msg);
}
