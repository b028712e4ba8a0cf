/*
 * Connects recorder events to the engine and to the launch listener. Each recorded buffer is fed
 * to the engine through AIEngineProxy.aiengineFeed. Errors are logged with a caller location built
 * from the stored names and a stack line number. Errors 923010 and 923011 also set
 * executor.recording, which makes GuardedMessageCallback discard later engine results. Volume
 * updates are forwarded as they arrive, and the end of a record file is handled by a
 * RecordFileEndTask on a new thread.
 */
package com.lanvatia.core;

import android.util.Log;

import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;
import com.lanvatia.media.OnRecordListener;

class RecordEventListener implements OnRecordListener {
    final CoreExecutor executor;
    final String className;
    final String methodName;
    final String sourceFile;
    final OnLaunchProcessListener processListener;
    final Engine engine;
    RecordEventListener(CoreExecutor executor, String className, String methodName, String sourceFile, OnLaunchProcessListener processListener, Engine engine) {
        this.executor = executor;
        this.className = className;
        this.methodName = methodName;
        this.sourceFile = sourceFile;
        this.processListener = processListener;
        this.engine = engine;
    }

    @Override
    public void onError(int what, ErrorCode.ErrorMsg errorMsg) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int lineNumber = elements[executor.medStackIndex].getLineNumber();
        CubeLogger.d(null, className+"."+methodName+"("+ sourceFile+":"+lineNumber+")" + " record assignment recorder error, "+errorMsg.getDescription());
        switch (what) {
            // Only these two codes set the flag; every other code is just logged and forwarded.
            case 923010:
            case 923011: {
                executor.recording = true;
                break;
            }
        }
        // The error is forwarded only when a launch listener was supplied.
        if (processListener != null) {
            processListener.onError(what, errorMsg);
        }
    }

    @Override
    public void onRealTimeVolume(double volume) {
        // No null check here, unlike onError, so processListener must be non-null once volume
        // reports begin.
        this.processListener.onRealTimeVolume(volume);
    }

    @Override
    public void callback(byte[] buffer, int offset, int len) {
        // The feed happens inside the log call, on the thread delivering the recorder callback;
        // its return code is only logged.
        Log.d("sdk2_record", "recorder callback, engine feed " + AIEngineProxy.aiengineFeed(engine, buffer, len));
    }

    @Override
    public void onRecordFileEnd() {
        // Runs on a fresh thread so the recorder's callback thread is not blocked by end-of-file
        // handling.
        new Thread(new RecordFileEndTask(this)).start();
    }
}
