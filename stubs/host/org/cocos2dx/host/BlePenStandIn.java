// Stand-in for the BLE digital pen (the device; the phone's Bluetooth side is Robolectric's shadows). It advertises to
// the LE scanner, serves service fff0 with fff2 (notify) and fff3 (write) on each GATT connection, and answers the
// SDK's commands with the frames of the pen protocol ([02][cmd][len][payload][CRC-8/ITU]): serial 0x94, info 0x98,
// RTC 0x95/0x96, clear memory 0x97, modes 0x90/0x92, ACKs 0x1F (resends each packet asked for, once); and in the
// firmware update: app location 0x88, IAP 0x80 (the pen then restarts into boot); in boot it keeps the firmware
// commands: package start 0x42 -> 0xC2 05, data 0x01, package end 0x02 -> 0x82 06; restart 0x03 -> 0x83 06. It draws strokes as V2 coordinate packets 0xDF and sends active reports 0x9C.
package org.cocos2dx.host;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class BlePenStandIn {
    public static final String NAME = "TD-602-PEN";
    public static final String MAC = "C0:FF:EE:00:60:2A";
    public static final String SERIAL = "TD602A2026000001";
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static BlePenStandIn sPen;

    public int battery = 80;
    public int memory = 12;
    public boolean boot = false;
    /** Every command the pen received (hex), the ACKs among them, and the firmware commands written in boot. */
    public final List<String> received = new ArrayList<String>();
    public final List<String> acks = new ArrayList<String>();
    public final List<String> firmware = new ArrayList<String>();
    /** The next writes that fail (the phone is told GATT_FAILURE), and whether writes go unanswered (the link is dropping). */
    public int failWrites = 0;
    public boolean unanswered = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[]> mSent = new HashMap<Integer, byte[]>();
    private final Set<Integer> mResent = new HashSet<Integer>();
    private int mPacket = 0;
    private int mStroke = 0;
    private long mDelay = 0;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mNotify;
    private boolean mNotifying;

    /** Turns on the phone's Bluetooth and location, and puts a pen in reach of the scanner. */
    public static BlePenStandIn start(Application app) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final BlePenStandIn pen = new BlePenStandIn();
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> pen.connected(gatt));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        sPen = pen;
        return pen;
    }

    /** Console: "pen stroke [lost]" draws a stroke (lost: its second packet is held back until an ACK asks for it), "pen battery" reports low battery. */
    public static String command(String args) {
        String[] words = args.trim().split("\\s+");
        if (sPen == null) {
            return "error: no pen";
        } else if (words[0].equals("stroke")) {
            return "pen stroke: " + sPen.stroke(words.length > 1 && words[1].equals("lost")) + " packets";
        } else if (words[0].equals("battery")) {
            sPen.battery = 5;
            sPen.send(frame(0x9C, 0x05));
            return "pen battery: low";
        }
        return "error: pen stroke [lost] | pen battery";
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mNotify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(mNotify);
        mApp = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link(mApp));
        mGatt = gatt;
        mNotifying = false;
        mHandler.postDelayed(() -> gatt.connect(), 20);
    }

    /** Passes the phone's callbacks on to the app, and hands the pen what the app writes. */
    private class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                mGatt = null;
                mNotifying = false;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mNotifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            if (unanswered) {
                return;
            } else if (failWrites > 0) {
                failWrites--;
                app.onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_FAILURE);
                return;
            }
            app.onCharacteristicWrite(gatt, ch, status);
            receive(value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }

    private void receive(byte[] cmd) {
        String hex = hex(cmd);
        received.add(hex);
        if (cmd.length < 4 || crc(cmd, cmd.length - 1) != (cmd[cmd.length - 1] & 0xff)) {
            return;
        }
        int code = cmd[1] & 0xff;
        if (boot) {
            bootCommand(code, hex);
            return;
        }
        switch (code) {
            case 0x14:
                send(frame(0x94, SERIAL.getBytes()));
                break;
            case 0x18:
                // 电量、存储%、离线数据长度(4)、软件版本1.6.0、硬件版本1.0.0
                send(frame(0x98, battery, memory, 0, 0, 0, 0, 0x60, 0x01, 0x00, 0x01));
                break;
            case 0x15:
                send(frame(0x95, le32(penSeconds())));
                break;
            case 0x16:
                send(frame(0x96, 0));
                break;
            case 0x17:
                memory = 0;
                send(frame(0x97, 0));
                break;
            case 0x10:
            case 0x12:
                send(frame(code | 0x80, 0));
                break;
            case 0x1F:
                acks.add(hex);
                System.out.println("pen: ack " + hex);
                // [02][1F][丢包数+1][下一个包号][丢失的包号...][crc]
                for (int i = 4; i < 4 + (cmd[2] & 0xff) - 1 && i < cmd.length - 1; i++) {
                    byte[] packet = mSent.get(cmd[i] & 0x1f);
                    if (packet != null && mResent.add(cmd[i] & 0x1f)) {
                        send(packet);
                    }
                }
                break;
            case 0x08:
                send(frame(0x88, 0x02));
                break;
            case 0x00:
                // 进入IAP：回答后笔重启进入boot
                send(frame(0x80, 0));
                boot = true;
                break;
            default:
                break;
        }
    }

    private void bootCommand(int code, String hex) {
        if (code == 0x08) {
            send(frame(0x88, 0x01));
            return;
        } else if (code == 0x03) {
            send(frame(0x83, 0x06));
            boot = false;
            return;
        }
        if (code != 0x42 && code != 0x01 && code != 0x02) {
            return;
        }
        firmware.add(hex);
        if (code == 0x42) {
            send(frame(0xC2, 0x05));
        } else if (code == 0x02) {
            send(frame(0x82, 0x06));
        }
    }

    /** A stroke of three V2 packets: page, series code, pen-down / two points / a point, pen-up. */
    private int stroke(boolean lost) {
        int secs = penSeconds();
        mStroke++;
        byte[][] items = {
                concat(bytes(0x03, 4, 0x30, 0, 2, 0, 1, 0), bytes(0x02, 0x12, 0x34),
                        bytes(0x01, mStroke, 0, 0), le32(secs)),
                concat(point(0x04, 100, 200, 300), point(0x0C, 110, 205, 320)),
                concat(point(0x04, 120, 210, 310), bytes(0x07, 3, 0, 0, 0, 0)),
        };
        for (int i = 0; i < items.length; i++) {
            int number = mPacket;
            mPacket = (mPacket + 1) & 0x1f;
            items[i][0] = (byte) ((number << 3) | (items[i][0] & 0x07));
            byte[] packet = frame(0xDF, items[i]);
            mSent.put(number, packet);
            mResent.remove(number);
            if (!(lost && i == 1)) {
                send(packet);
            }
        }
        return items.length;
    }

    private static byte[] point(int header, int x, int y, int force) {
        // 压感低8位；高2位压感、高6位渡越时间(1 x 4ms)；x、y小端
        return bytes(header, force & 0xff, ((force >> 8) & 0x03) | (1 << 2), x & 0xff, x >> 8, y & 0xff, y >> 8);
    }

    /** The pen's clock: seconds since 2018-01-01 00:00:00 (the phone's zone, as the SDK reads it). */
    private static int penSeconds() {
        try {
            long base = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse("2018-01-01 00:00:00").getTime();
            return (int) ((System.currentTimeMillis() - base) / 1000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sends a notification on fff2 shortly after, in order, if the app enabled it. */
    private void send(final byte[] frame) {
        long now = SystemClock.uptimeMillis();
        mDelay = Math.max(mDelay, now) + 5;
        mHandler.postAtTime(() -> {
            if (mGatt != null && mNotifying) {
                mNotify.setValue(frame);
                mApp.onCharacteristicChanged(mGatt, mNotify);
            }
        }, mDelay);
    }

    public static byte[] frame(int cmd, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) payload[i];
        }
        return frame(cmd, p);
    }

    public static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = 0x02;
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 3, payload.length);
        f[f.length - 1] = (byte) crc(f, f.length - 1);
        return f;
    }

    /** CRC-8/ITU: poly 0x07, init 0, xorout 0x55. */
    public static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xff : (crc << 1) & 0xff;
            }
        }
        return crc ^ 0x55;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] le32(int v) {
        return bytes(v, v >> 8, v >> 16, v >> 24);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
