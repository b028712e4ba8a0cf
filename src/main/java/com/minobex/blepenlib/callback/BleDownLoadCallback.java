package com.minobex.blepenlib.callback;

import java.util.ArrayList;

// 固件下载解压的回调（主线程）
public interface BleDownLoadCallback {
    void onDownLoading(int progress);

    // 每个固件包一项：SparseArray<String>，序号 -> 指令；失败时为null
    void onDownLoadFinished(ArrayList arrayList);
}
