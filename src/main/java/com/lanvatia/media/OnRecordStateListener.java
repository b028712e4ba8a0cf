/*
 * Pair of callbacks, notified when recording starts and when it stops.
 */
package com.lanvatia.media;

/**
 * 录音状态回调
 */
public interface OnRecordStateListener {
    void onStart();

    void onStop();
}
