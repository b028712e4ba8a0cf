package com.minobex.blepenlib.callback;

import com.minobex.blepenlib.data.CoordinateInfo;

// 笔数据流回调
public interface BlePenStreamCallback {
    void onOpenPenStreamStatus(boolean status, String errorInfo);

    void onVersionAndserialNumber(String hardVersion, String softVersion, String serialNumber);

    // 笔的时间（Unix毫秒）
    void onCurrentTime(long timer);

    // estimatedTime：笔内离线数据的字节数
    void onRemainBatteryAndMemory(int percentBattery, int percentMemory, int estimatedTime);

    void onCoordDraw(CoordinateInfo coordinateInfo);

    // 5 电量低，8 存储满
    void onWarnActiveReport(int warnStat);
}
