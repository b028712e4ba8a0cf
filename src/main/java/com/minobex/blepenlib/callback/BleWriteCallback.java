package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

// 写入回调：每次写入只回调一次（主线程）
public interface BleWriteCallback {
    void onWriteSuccess(int current, int total, byte[] justWrite);

    void onWriteFailure(BleException exception);
}
