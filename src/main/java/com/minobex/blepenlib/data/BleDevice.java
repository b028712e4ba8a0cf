/*
 * Wraps an Android BluetoothDevice with the signal strength and timestamp stored when it was
 * created. Name and MAC are read live from the device on each call.
 */
package com.minobex.blepenlib.data;

import android.bluetooth.BluetoothDevice;

// 扫描到（或按mac取到）的蓝牙设备
public class BleDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final long mTimestampNanos;

    public BleDevice(BluetoothDevice device, int rssi, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
        mTimestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    // 设备的键：名称+mac
    public String getKey() {
        return getName() + getMac();
    }

    public int getRssi() {
        return mRssi;
    }

    public long getTimestampNanos() {
        return mTimestampNanos;
    }
}
