/*
 * Adapts a Bluetooth pen SDK, reached through the BlePenStreamManager singleton, to the DigitalPen
 * callback interface. init checks location, Bluetooth and the license; startScan relays each
 * device found; connect and open move a single tracked device through its status values; and the
 * open stream's callbacks turn SDK events into pen, memory, battery and warning reports.
 * mCurrentDevice is the one shared record of which device is in use and what stage it has reached,
 * and connect must have finished before open is accepted. mPenInfo is built from the first version
 * report after opening, and data, memory, battery and warning events are dropped until it exists.
 * mPenTime pairs the pen clock with the system clock so that later reports can be stamped in pen
 * time.
 */
package com.lj.ljshell.digitalpen.tstudent;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

import com.lj.ljshell.digitalpen.DigitalPen;
import com.minobex.blepenlib.BlePenStreamManager;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用蓝牙数字笔
 */
public class TStudentDigitalPen extends DigitalPen {
    private static final String TAG = TStudentDigitalPen.class.getName();

    /**
     * 是否扫描
     */
    private boolean mIsScanning = false;

    /**
     * 当前使用的设备
     */
    private DeviceStatusInfo mCurrentDevice = null;

    /**
     * 数字笔信息
     */
    private PenInfo mPenInfo = null;
    /**
     * Holds one pen clock reading together with the system time at which it arrived, so getPenTime
     * can extrapolate from it; it is replaced on every onCurrentTime call once pen info exists.
     */
    private PenTime mPenTime = null;

    /**
     * Reports the outcome through onInit: 0 when every check passes, -2 with neither a GPS nor a
     * network location provider on, -1 with Bluetooth off or absent, -3 when the SDK rejects the
     * licenses, and -4 if anything throws. The checks run in that order, so with both location and
     * Bluetooth off the caller sees -2.
     */
    @Override
    public void init(Context context, byte[] licenses, DigitalPenDelegate delegate) {
        try {
            // Runs before any check, so the base init takes place even when a later check fails.
            super.init(context, licenses, delegate);

            // 定位服务需开启
            if (!gpsIsOpen(context)) {
                onInit(-2);
                return;
            }

            // 蓝牙需开启
            if (!bluetoothIsEnabled()) {
                onInit(-1);
                return;
            }

            // license校验
            if (!BlePenStreamManager.getInstance().init(context, licenses)) {
                onInit(-3);
                return;
            }
            onInit(0);
        } catch (Exception e) {
            onInit(-4);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Any running scan is cancelled first, and mIsScanning is set only after scan() returns
     * without throwing. When the SDK ends a scan round while the flag is still set, onScanFinished
     * calls startScan again, so scanning keeps restarting until endScan clears the flag.
     */
    @Override
    public void startScan() {
        try {
            endScan();

            BlePenStreamManager.getInstance().scan(new BleScanCallback() {
                @Override
                public void onScanStarted(boolean success) {
                    if (!success) {
                        mIsScanning = false;
                        onScan(ERROR_SDKAPI);
                        return;
                    }
                    onScan(ERROR_OK);
                }

                @Override
                public void onScanning(BleDevice result) {
                    // Each device goes out on its own in a one-element list as soon as the SDK
                    // reports it; devices seen again in later rounds are not filtered out here.
                    List<DeviceInfo> tmp = new ArrayList<>();
                    tmp.add(convertDeviceInfo(result));
                    onScanDevice(tmp);
                }

                @Override
                public void onScanFinished(List<BleDevice> scanResultList) {
                    if (mIsScanning) {
                        // The flag is cleared before the restart, and the new scan sets it again
                        // once scan() returns.
                        mIsScanning = false;
                        startScan();
                    }
                }
            });
            mIsScanning = true;
        } catch (Exception e) {
            onScan(ERROR_SYSTEM);
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void endScan() {
        try {
            BlePenStreamManager.getInstance().cancelScan();
            mIsScanning = false;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * When the tracked record has the same MAC, a DISCONNECTED record is dropped and a fresh
     * connect follows, a CONNECTING one is left alone with no callback, a DISCONNECTING one is
     * connected again, and any other status (CONNECTED, OPENING, OPENED) reports ERROR_OK at once
     * without touching the link. A different device, or no device, falls through to a fresh
     * connection.
     */
    @Override
    public void connect(DeviceInfo deviceInfo) {
        try {
            // 根据连接情况做出反馈
            if (mCurrentDevice != null && mCurrentDevice.mBleDevice.getMac().equals(deviceInfo.mDeviceMac)) {
                if (mCurrentDevice.mStatus == DeviceStatusInfo.DISCONNECTED) {
                    mCurrentDevice = null;
                } else if (mCurrentDevice.mStatus == DeviceStatusInfo.CONNECTING) {
                    return;
                } else if (mCurrentDevice.mStatus == DeviceStatusInfo.DISCONNECTING) {
                    // 正在断开，继续重新连接
                } else {
                    onConnect(ERROR_OK, convertDeviceInfo(mCurrentDevice.mBleDevice));
                    return;
                }
            }

            endScan();

            // Drops whatever link was tracked, including the same MAC in the disconnecting case,
            // and clears mPenInfo before the new record replaces mCurrentDevice.
            disconnect();

            mCurrentDevice = new DeviceStatusInfo();
            mCurrentDevice.mStatus = DeviceStatusInfo.CONNECTING;
            // The origin object must be the BleDevice stored by convertDeviceInfo; any other type
            // makes the cast throw, which is only logged, so no onConnect is sent.
            mCurrentDevice.mBleDevice = (BleDevice) deviceInfo.mOriginDeiveInfo;
            // Captured so that onDisConnected clears mCurrentDevice only while it is still this
            // attempt's record; if a later connect to another device has replaced the field, that
            // record survives the old link's disconnect event.
            final DeviceStatusInfo linkDevice = mCurrentDevice;

            BlePenStreamManager.getInstance().connect(mCurrentDevice.mBleDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    // 连接失败
                    if (mCurrentDevice != null && mCurrentDevice.mBleDevice.getMac().equals(bleDevice.getMac())) {
                        mCurrentDevice = null;
                    }
                    onConnect(ERROR_SDKAPI, convertDeviceInfo(bleDevice));
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    // 连接成功
                    onConnect(ERROR_OK, convertDeviceInfo(bleDevice));
                    // onConnect fires before the status becomes CONNECTED, so an open() made from
                    // inside that callback still sees CONNECTING and gets ERROR_INVOKE.
                    if (mCurrentDevice != null && mCurrentDevice.mBleDevice.getMac().equals(bleDevice.getMac())) {
                        mCurrentDevice.mStatus = DeviceStatusInfo.CONNECTED;
                    }
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    // 断开连接
                    if (mCurrentDevice == linkDevice) {
                        mCurrentDevice = null;
                    }
                    // Sent with code 0 for every disconnect, even when the record had already been
                    // replaced.
                    onDisconnect(0, convertDeviceInfo(device));
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }


    /**
     * Marks the record DISCONNECTING and asks the SDK to drop the link; the record stays in
     * mCurrentDevice until onDisConnected clears it. mPenInfo is cleared even when no device is
     * tracked, so the next open gathers version info again.
     */
    @Override
    public void disconnect() {
        try {
            if (mCurrentDevice != null && mCurrentDevice.mStatus != DeviceStatusInfo.DISCONNECTED) {
                mCurrentDevice.mStatus = DeviceStatusInfo.DISCONNECTING;
                BlePenStreamManager.getInstance().disconnect(mCurrentDevice.mBleDevice);
            }
            mPenInfo = null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Needs a CONNECTED device. With no device, or with any status other than CONNECTED, OPENING
     * or OPENED, it answers ERROR_INVOKE. OPENED answers ERROR_OK at once, and OPENING returns
     * with no answer because the pending callback will give one.
     */
    @Override
    public void open() {
        try {
            if (mCurrentDevice == null) {
                //未连接
                onOpen(ERROR_INVOKE);
                return;
            }

            if (mCurrentDevice.mStatus == DeviceStatusInfo.OPENED) {
                onOpen(ERROR_OK);
                return;
            } else if (mCurrentDevice.mStatus == DeviceStatusInfo.OPENING) {
                return;
            } else if (mCurrentDevice.mStatus != DeviceStatusInfo.CONNECTED) {
                onOpen(ERROR_INVOKE);
                return;
            }
            // Set before openPenStream so that a second open() made during the wait is ignored.
            mCurrentDevice.mStatus = DeviceStatusInfo.OPENING;
            BlePenStreamManager.getInstance().openPenStream(mCurrentDevice.mBleDevice, new BlePenStreamCallback() {
                @Override
                public void onOpenPenStreamStatus(boolean status, String errorInfo) {
                    if (status) {
                        onOpen(ERROR_OK);
                        // Stand mode is requested only after the stream opens successfully.
                        BlePenStreamManager.getInstance().setStandMode();
                    } else {
                        onOpen(ERROR_SDKAPI);
                    }
                    if (mCurrentDevice != null) {
                        // A failed open falls back to CONNECTED, so open() can be tried again.
                        mCurrentDevice.mStatus = status ? DeviceStatusInfo.OPENED : DeviceStatusInfo.CONNECTED;
                    }
                }

                @Override
                public void onVersionAndserialNumber(String hardVersion, String softVersion, String serialNumber) {
                    // Only the first version report after mPenInfo was cleared builds it. mTime -1
                    // marks the pen clock as not yet known, and getPenRTC asks the pen for it.
                    if (mPenInfo != null) {
                        return;
                    }
                    mPenInfo = new PenInfo();
                    mPenInfo.mName = mCurrentDevice == null ? "" : mCurrentDevice.mBleDevice.getName();
                    mPenInfo.mMac = mCurrentDevice == null ? "" : mCurrentDevice.mBleDevice.getMac();
                    mPenInfo.mSerial = serialNumber;
                    mPenInfo.mHardVersion = hardVersion;
                    mPenInfo.mSoftVersion = softVersion;
                    mPenInfo.mTime = -1;
                    BlePenStreamManager.getInstance().getPenRTC();
                }

                @Override
                public void onCurrentTime(long timer) {
                    // Every clock report refreshes mPenTime, but onPenInfo fires only once, on the
                    // first report after the version, while mTime is still -1.
                    if (mPenInfo == null) {
                        return;
                    }
                    mPenTime = new PenTime();
                    mPenTime.mPenTime = timer;
                    mPenTime.mSystemTime = System.currentTimeMillis();
                    if (mPenInfo.mTime == -1) {
                        mPenInfo.mTime = timer;
                        onPenInfo(mPenInfo);
                    }
                }

                @Override
                public void onRemainBatteryAndMemory(int percentBattery, int percentMemory, int estimatedTime) {
                    if (mPenInfo == null) {
                        return;
                    }
                    //变更内存数据
                    MemoryData data = new MemoryData();
                    // Both reports carry the serial from the version report and a pen-time stamp
                    // from getPenTime.
                    data.mPenSerial = mPenInfo.mSerial;
                    data.mPercent = percentMemory;
                    data.mTime = getPenTime();
                    onMemory(data);

                    //变更电池数据
                    BatteryData batteryData = new BatteryData();
                    batteryData.mPenSerial = mPenInfo.mSerial;
                    batteryData.mPercent = percentBattery;
                    batteryData.mTime = getPenTime();
                    onBattery(batteryData);
                }

                @Override
                public void onCoordDraw(CoordinateInfo coordinateInfo) {
                    if (mPenInfo == null) {
                        return;
                    }

                    PenData pd = new PenData();
                    // 笔状态：-26 落笔，-114 移动，-25 抬笔
                    switch (coordinateInfo.state) {
                        case -26:
                            pd.mState = PEN_STATE_DOWN;
                            break;
                        case -114:
                            pd.mState = PEN_STATE_MOVE;
                            break;
                        case -25:
                            pd.mState = PEN_STATE_UP;
                            break;
                        default:
                            // A state other than the three handled drops the sample without
                            // calling onData.
                            return;
                    }
                    pd.mPageAddress = coordinateInfo.pageAddress;
                    pd.mCoordX = coordinateInfo.coordX;
                    pd.mCoordY = coordinateInfo.coordY;
                    pd.mCoordForce = coordinateInfo.coordForce;
                    pd.mStrokeNum = coordinateInfo.strokeNum;
                    pd.mTimeLong = coordinateInfo.timeLong;
                    pd.mIsOFFLine = coordinateInfo.isOFFLine;
                    pd.mPenSerial = mPenInfo.mSerial;
                    onData(pd);
                }

                @Override
                public void onWarnActiveReport(int warnStat) {
                    if (mPenInfo == null) {
                        return;
                    }

                    WarningData data = new WarningData();
                    // The pen-time stamp is taken before the code is checked; any warning code
                    // other than the two handled returns without a report.
                    data.mTime = getPenTime();
                    data.mPenSerial = mPenInfo.mSerial;
                    // 只上报存储满(8)和电量低(5)的警告
                    switch (warnStat) {
                        case 8:
                            data.mWarningMemory = true;
                            break;
                        case 5:
                            data.mWarningBattery = true;
                            break;
                        default:
                            return;
                    }
                    onWarning(data);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Has no try/catch, so an exception from the SDK reaches the caller.
     */
    @Override
    public void clearMemory() {
        BlePenStreamManager.getInstance().clearMemoryCache();
    }

    /**
     * The memory and battery requests make the same getPenInfo call, and neither sends a result
     * directly.
     */
    @Override
    public void getMemoryFillLevel() {
        BlePenStreamManager.getInstance().getPenInfo();
    }

    @Override
    public void getBatteryCapacity() {
        BlePenStreamManager.getInstance().getPenInfo();
    }

    /**
     * Keeps the SDK object in mOriginDeiveInfo so that connect can cast it back to a BleDevice
     * later.
     */
    private DigitalPen.DeviceInfo convertDeviceInfo(BleDevice originInfo) {
        DigitalPen.DeviceInfo deviceInfo = new DigitalPen.DeviceInfo();
        deviceInfo.mDeviceName = originInfo.getName();
        deviceInfo.mDeviceMac = originInfo.getMac();
        deviceInfo.mDeviceRssi = originInfo.getRssi();
        deviceInfo.mDeviceTime = originInfo.getTimestampNanos();
        deviceInfo.mOriginDeiveInfo = originInfo;
        return deviceInfo;
    }

    /**
     * Returns true if either the GPS or the network provider is on, so init fails with -2 only
     * when both are off.
     */
    private boolean gpsIsOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * A device with no Bluetooth adapter counts as disabled, so init reports -1.
     */
    private boolean bluetoothIsEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Can not get default bluetooth adapter");
            return false;
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Adds the system time elapsed since the last clock report to the pen time taken then, and
     * falls back to the system time before any report. For example, if the pen reported 1000 while
     * the system read 5000, a call at system time 5300 returns 1300.
     */
    private long getPenTime() {
        long sysTime = System.currentTimeMillis();
        return mPenTime == null ? sysTime : mPenTime.mPenTime + (sysTime - mPenTime.mSystemTime);
    }
    /**
     * Pairs one pen clock reading with the system time at which it was received.
     */
    class PenTime {
        long mPenTime;
        long mSystemTime;
    }
    /**
     * Status of the single tracked device; the usual path is CONNECTING, CONNECTED, OPENING,
     * OPENED, with DISCONNECTING set by disconnect. A new record starts as DISCONNECTED until
     * connect marks it CONNECTING.
     */
    class DeviceStatusInfo {
        static final int CONNECTING = 0;
        static final int CONNECTED = 1;
        static final int DISCONNECTING = 2;
        static final int DISCONNECTED = 3;
        static final int OPENING = 4;
        static final int OPENED = 5;
        int mStatus = DISCONNECTED;
        BleDevice mBleDevice = null;
    }
}
