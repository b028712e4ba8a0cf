/*
 * Extends the public session with what internal modules need: config, server and port, device
 * identity, Android context, callback, handlers, upload URL and a new-object flag.
 */
package com.altemex.edu.oraleval.sdk.sep15.intf;

import android.content.Context;
import android.os.Handler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;

// SDK内部各模块看到的评测对象
public interface ISDK extends IOralEvalSDK {
    Handler newHandler(String name, MessageProcessor processor);

    OralEvalSDKFactory.StartConfig getCfg();

    String getServer();

    int getPort();

    String getDeviceInfo();

    String getDeviceID();

    Context get_cxt();

    ICallback cb();

    Handler getWorkingHandler();

    String getUploadUrl();

    void quit();

    void setNewOralEvalObject(boolean newOralEvalObject);

    boolean isNewOralEvalObject();
}
