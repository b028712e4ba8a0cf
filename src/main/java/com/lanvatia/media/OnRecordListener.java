/*
 * Recorder callbacks; FileRecordTask calls callback and onRealTimeVolume per chunk, then
 * onRecordFileEnd once.
 */
package com.lanvatia.media;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 录音数据回调
 */
public interface OnRecordListener {
    void onError(int what, ErrorCode.ErrorMsg errorMsg);

    void onRealTimeVolume(double volume);

    void callback(byte[] buffer, int offset, int len);

    void onRecordFileEnd();
}
