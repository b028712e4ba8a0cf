/*
 * Defines the recorder contract for microphone or file sources: start recording into a file with a
 * listener, stop, reset, check whether recording is running, and set synchronized stop and state
 * callbacks.
 */
package com.lanvatia.media;

import java.io.File;

/**
 * 录音器接口（麦克风或文件）
 */
public interface IRecorder {
    boolean isSynchronizedStop();

    void setSynchronizedStop(boolean synchronizedStop);

    void setOnRecordStateListener(OnRecordStateListener onRecordStateListener);

    boolean isRunning();

    void reset();

    int start(File file, OnRecordListener listener);

    int stop();
}
