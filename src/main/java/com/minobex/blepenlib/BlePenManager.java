/*
 * Single shared manager for BLE pen devices. init keeps the application context and checks the
 * licence key; scan runs one timed LE scan at a time, tracked by mScanCallback; connections are
 * kept per MAC address in mConnections. Each Connection is the GATT callback for one device and
 * posts system events to the main-thread handler before SDK callbacks run. A device counts as
 * connected only after service discovery succeeds, which notify, stopNotify, write and setMtu all
 * require, and each connection allows one write in flight.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleNotifyCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.license.LicenseVerifier;
import com.minobex.blepenlib.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙笔SDK的BLE层：license校验、扫描、连接、通知、写入。所有回调都在主线程。
 */
public class BlePenManager {
    private static final String SDK_VERSION = "1.0.0";
    /**
     * Milliseconds; a scan with no failure ends through finishScan after 10 seconds.
     */
    private static final long SCAN_TIME = 10000;
    /**
     * Requested by setMtu; the granted size is only logged in onMtuChanged.
     */
    private static final int MTU = 512;
    /**
     * The standard Client Characteristic Configuration descriptor, written to switch notifications
     * on or off at the device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BlePenManager sInstance = new BlePenManager();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Connection per MAC; connecting again to the same address closes and replaces the earlier
     * entry.
     */
    private final Map<String, Connection> mConnections = new HashMap<>();
    private Context mContext;
    /**
     * Identifies the current scan, null when none runs; posted results and timeouts compare
     * against it to drop stale work.
     */
    private ScanCallback mScanCallback;
    private Runnable mScanTimeout;

    public static BlePenManager getInstance() {
        return sInstance;
    }

    // license校验：key由厂商校验
    public boolean init(Context context, byte[] key) {
        // The application context is kept so no activity is held; connect fails while it is still
        // null.
        mContext = context.getApplicationContext();
        // mContext is stored even when verification fails; the result only comes back to the
        // caller.
        return LicenseVerifier.verify(mContext, key);
    }

    public Context getmContext() {
        return mContext;
    }

    public BlePenManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    private BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null both when the device has no adapter and when Bluetooth is off, so callers
        // handle both alike.
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    public void scan(final BleScanCallback callback) {
        // Any earlier scan is stopped without its onScanFinished.
        cancelScan();
        BluetoothAdapter adapter = adapter();
        final BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // With no scanner, onScanStarted(false) is the only callback; onScanFinished never
            // follows.
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Results are moved to the main thread and dropped there if this scan is no longer
                // current, e.g. after cancelScan or a newer scan.
                final ScanCallback self = this;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScanCallback != self) {
                            return;
                        }
                        // Deduplicates by MAC: the first result keeps its RSSI and timestamp and
                        // later ones for the same device are ignored.
                        for (BleDevice device : found) {
                            if (device.getMac().equals(result.getDevice().getAddress())) {
                                return;
                            }
                        }
                        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(), result.getTimestampNanos());
                        found.add(device);
                        callback.onScanning(device);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A failed scan still reports, through onScanFinished, whatever was found so far.
                BleLog.d("onScanFailed " + errorCode);
                finishScan(scanner, this, callback, found);
            }
        };
        mScanCallback = scanCallback;
        mScanTimeout = new Runnable() {
            @Override
            public void run() {
                finishScan(scanner, scanCallback, callback, found);
            }
        };
        // Order: scanning starts, onScanStarted(true) fires, then the timeout is armed.
        scanner.startScan(scanCallback);
        callback.onScanStarted(true);
        mHandler.postDelayed(mScanTimeout, SCAN_TIME);
    }

    private void finishScan(BluetoothLeScanner scanner, ScanCallback scanCallback, BleScanCallback callback, List<BleDevice> found) {
        // Guards against the timeout and a failure both finishing one scan, or an old scan
        // finishing a newer one.
        if (mScanCallback != scanCallback) {
            return;
        }
        // State is cleared before onScanFinished, so a scan started from inside that callback is
        // not cancelled.
        cancelScan();
        callback.onScanFinished(found);
    }

    // 停止扫描（不回调onScanFinished）
    public void cancelScan() {
        if (mScanCallback == null) {
            return;
        }
        // Removes the pending timeout so it cannot fire for a later scan.
        mHandler.removeCallbacks(mScanTimeout);
        BluetoothAdapter adapter = adapter();
        // If Bluetooth is off by now, stopScan is skipped but the scan state is still cleared.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(mScanCallback);
        }
        mScanCallback = null;
    }

    public BleDevice mac2BleDevice(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Builds a device with RSSI 0 and timestamp 0; getRemoteDevice throws
        // IllegalArgumentException for a malformed address.
        return adapter == null ? null : new BleDevice(adapter.getRemoteDevice(mac), 0, 0);
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BleDevice device = mac2BleDevice(mac);
        return device == null ? null : connect(device, callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // onStartConnect comes first, even when the attempt fails immediately.
        callback.onStartConnect();
        if (adapter() == null || mContext == null) {
            callback.onConnectFail(bleDevice, new BleException(-1, "Bluetooth not enable"));
            return null;
        }
        // The old entry leaves the map first, so a late disconnect event from it fails the
        // identity check and leaves the new entry in place.
        Connection old = mConnections.remove(bleDevice.getMac());
        if (old != null) {
            old.gatt.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        // Registered before connectGatt so lookups by MAC find it as soon as callbacks arrive.
        mConnections.put(bleDevice.getMac(), connection);
        // autoConnect false asks for a direct connection attempt.
        connection.gatt = bleDevice.getDevice().connectGatt(mContext, false, connection);
        return connection.gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        disconnect(bleDevice.getMac());
    }

    public void disconnect(String mac) {
        Connection connection = mConnections.get(mac);
        if (connection != null) {
            // The flag is reported in onDisConnected, separating a requested disconnect from a
            // dropped link; an unknown MAC is ignored.
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && isConnected(bleDevice.getMac());
    }

    public boolean isConnected(String mac) {
        Connection connection = mConnections.get(mac);
        // True only between successful service discovery and the disconnect event.
        return connection != null && connection.connected;
    }

    public void setMtu(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : mConnections.get(bleDevice.getMac());
        if (connection != null && connection.connected) {
            connection.gatt.requestMtu(MTU);
        }
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String charUuid) {
        // Null for an unknown or not yet connected device, an absent service or an absent
        // characteristic; callers report each as failure.
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String charUuid, BleNotifyCallback callback) {
        Connection connection = bleDevice == null ? null : mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic ch = characteristic(connection, serviceUuid, charUuid);
        // connection is non-null here whenever ch is, since characteristic() returns null
        // otherwise.
        if (ch == null || !connection.gatt.setCharacteristicNotification(ch, true)) {
            callback.onNotifyFailure(new BleException(-2, "notify: characteristic not available"));
            return;
        }
        // Stored before the descriptor write, so onDescriptorWrite and onCharacteristicChanged see
        // them; a new subscription replaces the previous one.
        connection.notifyUuid = ch.getUuid();
        connection.notifyCallback = callback;
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            // Without the configuration descriptor, success is reported synchronously.
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // A rejected write yields no later descriptor callback, so failure is reported now;
        // otherwise the outcome arrives in onDescriptorWrite.
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallback = null;
            callback.onNotifyFailure(new BleException(-2, "notify: descriptor write failed"));
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String charUuid) {
        Connection connection = bleDevice == null ? null : mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic ch = characteristic(connection, serviceUuid, charUuid);
        if (ch == null) {
            return false;
        }
        // Cleared first, so notifications already in flight and the disabling descriptor write
        // produce no callbacks.
        connection.notifyCallback = null;
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
        // The return value reflects only the local notification switch, not the descriptor write.
        return connection.gatt.setCharacteristicNotification(ch, false);
    }

    // 写入一条数据：成功或失败只回调一次
    public void write(BleDevice bleDevice, String serviceUuid, String charUuid, byte[] data, final BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : mConnections.get(bleDevice.getMac());
        BluetoothGattCharacteristic ch = characteristic(connection, serviceUuid, charUuid);
        // One write in flight per connection; failures are posted so the callback never runs
        // inside this call, just as on the success path.
        if (ch == null || connection.writeCallback != null) {
            final BleException e = new BleException(-3, ch == null ? "write: not connected" : "write: busy");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onWriteFailure(e);
                }
            });
            return;
        }
        connection.writeCallback = callback;
        ch.setValue(data);
        if (!connection.gatt.writeCharacteristic(ch)) {
            // A write the stack refuses completes at once as GATT_FAILURE through the usual
            // single-report path.
            connection.writeDone(BluetoothGatt.GATT_FAILURE, data);
        }
    }

    // 一个连接：系统回调转到主线程，再交给SDK的回调
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback callback;
        /**
         * Assigned by connect right after construction, from connectGatt's return value.
         */
        BluetoothGatt gatt;
        boolean connected;
        /**
         * Set only by disconnect(); tells onDisConnected whether the link was dropped on request.
         */
        boolean activeDisconnect;
        UUID notifyUuid;
        BleNotifyCallback notifyCallback;
        BleWriteCallback writeCallback;

        Connection(BleDevice device, BleGattCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            // State changes run on the main thread, where the map and the connected flag are
            // updated.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Connected state waits for service discovery; if discovery cannot start,
                        // the disconnect leads to onConnectFail because connected is still false.
                        if (!g.discoverServices()) {
                            g.disconnect();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // On disconnect the GATT is closed, any pending write fails, and the map
                        // entry is removed only if it is still this connection.
                        g.close();
                        writeDone(BluetoothGatt.GATT_FAILURE, null);
                        if (mConnections.get(device.getMac()) == Connection.this) {
                            mConnections.remove(device.getMac());
                        }
                        // Example: a link lost after discovery gives onDisConnected; a discovery
                        // failure, which disconnects before connected is set, gives onConnectFail
                        // with the disconnect status.
                        if (connected) {
                            connected = false;
                            callback.onDisConnected(activeDisconnect, device, g, status);
                        } else {
                            callback.onConnectFail(device, new BleException(status, "connect failed"));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a successful discovery marks the device connected; any other status
                    // disconnects and ends in onConnectFail.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        callback.onConnectSuccess(device, g, status);
                    } else {
                        g.disconnect();
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            // Read on the Bluetooth thread; only configuration-descriptor writes with a
            // subscription still pending are reported.
            final BleNotifyCallback notify = notifyCallback;
            if (notify == null || !descriptor.getUuid().equals(CLIENT_CONFIG)) {
                return;
            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        notify.onNotifySuccess();
                    } else {
                        // A failed descriptor write drops the subscription, so later notifications
                        // are ignored.
                        notifyCallback = null;
                        notify.onNotifyFailure(new BleException(status, "notify: descriptor write failed"));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            final BleNotifyCallback notify = notifyCallback;
            final byte[] value = ch.getValue();
            // Only notifications from the subscribed characteristic with a value are passed on.
            if (notify == null || value == null || !ch.getUuid().equals(notifyUuid)) {
                return;
            }
            // Copied before posting, so the main-thread callback gets this notification's bytes
            // even if the characteristic's value changes meanwhile.
            final byte[] data = value.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notify.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            // Runs on the Bluetooth thread; writeDone moves the report to the main thread.
            writeDone(status, ch.getValue());
        }

        void writeDone(final int status, byte[] value) {
            // The callback is taken and cleared before posting, so the next write can start at
            // once and a second writeDone, such as from a later disconnect, finds nothing to
            // report.
            final BleWriteCallback write = writeCallback;
            writeCallback = null;
            if (write == null) {
                return;
            }
            // The disconnect path passes null, which becomes an empty array.
            final byte[] data = value == null ? new byte[0] : value.clone();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Always passes 1 and 1 with a copy of the written bytes.
                        write.onWriteSuccess(1, 1, data);
                    } else {
                        write.onWriteFailure(new BleException(status, "write failed"));
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // The negotiated MTU is only logged; no SDK callback is made.
            BleLog.d("onMtuChanged " + mtu + " status " + status);
        }
    }
}
