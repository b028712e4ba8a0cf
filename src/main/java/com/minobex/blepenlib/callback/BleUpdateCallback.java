package com.minobex.blepenlib.callback;

// 固件升级回调
public interface BleUpdateCallback {
    void onUpdateStart();

    void onUpdating(int step, String msg, int progress);

    // code：0 成功，1 下载解压失败，2 进入boot重连失败，4 升级失败
    void onUpdateFinished(int code, String msg);
}
