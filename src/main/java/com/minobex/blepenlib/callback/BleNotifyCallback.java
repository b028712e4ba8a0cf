package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.exception.BleException;

// 通知回调（主线程）
public interface BleNotifyCallback {
    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onCharacteristicChanged(byte[] data);
}
