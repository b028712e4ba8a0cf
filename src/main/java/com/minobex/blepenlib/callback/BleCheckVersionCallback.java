package com.minobex.blepenlib.callback;

// 检查固件更新的回调（主线程）
public interface BleCheckVersionCallback {
    // hasNewVersion为true时，version为新固件版本，url为其下载地址
    void onCheckVersion(boolean hasNewVersion, String version, String url);

    void onCheckFailure(String errorInfo);
}
