/*
 * Singleton that delegates scanning and connection to BlePenManager and runs a pen session once
 * openPenStream enables notifications. Commands are hex strings posted to a main-looper Handler,
 * kept in cmdList and written one at a time, with each next write started from onWriteSuccess.
 * Notifications are CRC-checked and routed by the command byte at index 1 to handlers that update
 * shared session fields and call BlePenStreamCallback. Coordinate packets go to a V1 or V2 parser
 * chosen from the firmware version in the pen-info reply; V2 also numbers packets mod 32,
 * acknowledges losses and restores order. Firmware updates advance reply by reply through
 * download, IAP, reboot reconnection, package writes and restart.
 */
package com.minobex.blepenlib;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.minobex.blepenlib.callback.BleCheckVersionCallback;
import com.minobex.blepenlib.callback.BleDownLoadCallback;
import com.minobex.blepenlib.callback.BleGattCallback;
import com.minobex.blepenlib.callback.BleNotifyCallback;
import com.minobex.blepenlib.callback.BlePenStreamCallback;
import com.minobex.blepenlib.callback.BleScanCallback;
import com.minobex.blepenlib.callback.BleUpdateCallback;
import com.minobex.blepenlib.callback.BleWriteCallback;
import com.minobex.blepenlib.crccalc.Crc8;
import com.minobex.blepenlib.crccalc.CrcCalculator;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.blepenlib.data.CoordinateInfo;
import com.minobex.blepenlib.exception.BleException;
import com.minobex.blepenlib.update.Updater;
import com.minobex.blepenlib.utils.BleLog;
import com.minobex.blepenlib.utils.HexUtil;
import com.minobex.blepenlib.utils.SharedPreferencesUtil;
import com.minobex.blepenlib.utils.ThreadManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BlePenStreamManager {

    private static final String TAG = "BlePenStreamManager_tag";
    /**
     * Reference instant for pen timestamps: setPenRTC sends seconds counted from it and the
     * parsers add received seconds to it. It is parsed with simpleDateFormat, so it is read in the
     * device's default time zone.
     */
    private static final String BASE_TIME_LONG = "2018-01-01 00:00:00 000";
    /**
     * Handler message kinds: MSG_WRITE_ADD queues a command, MSG_WRITE_EXECUTE writes one,
     * MSG_TIME_200 re-sends an unanswered command, MSG_NOTIFY_WHAT enables notifications, and
     * MSG_SCAN_DELAY followed by MSG_CONNECT drives the reconnect after the pen reboots during an
     * update.
     */
    private static final int MSG_TIME_200 = 0;
    private static final int MSG_WRITE_ADD = 1;
    private static final int MSG_WRITE_EXECUTE = 2;
    private static final int MSG_NOTIFY_WHAT = 3;
    private static final int MSG_SCAN_DELAY = 4;
    private static final int MSG_CONNECT = 5;
    private static final int MSG_OVERTIME = 6;
    /**
     * Created eagerly; closePenStream sets it to null, after which getInstance builds a new
     * manager whose fields start from their defaults.
     */
    private static BlePenStreamManager mBlePenStreamManager = new BlePenStreamManager();
    private BleDevice mBleDevice;
    private BleWriteCallback bleWriteCallback;
    private BleNotifyCallback bleNotifyCallback;
    /**
     * Shared formatter used to parse BASE_TIME_LONG when pen seconds are converted to epoch
     * milliseconds, and to format timestamps for log lines.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
    private BlePenStreamCallback mBlePenStreamCallback;
    /**
     * FIFO of pending hex commands. The head is the command currently being written and leaves the
     * list in onWriteSuccess, or in onWriteFailure once the pen is disconnected. The list is null
     * before openPenStream and after closePenStream, and MSG_WRITE_ADD then drops commands.
     */
    private LinkedList<String> cmdList;
    /**
     * True from notification setup until the first pen-info reply is handled; while true, that
     * reply sets offLineDataAllSize and may trigger the MTU request.
     */
    private boolean openFirstCMD;
    /**
     * Bound to the main looper, so command queueing, writes and reconnect steps all run on the
     * main thread in message order, whatever thread calls the public methods.
     */
    private MyHandle mHandle = new MyHandle(Looper.getMainLooper());
    // 获取笔名
    private static final String GET_PEN_NAME = "020F0040";
    //  0202 + 长度 + 内容 + CRC  设置笔名
    private static final String SET_PEN_NAME = "0202";
    // 获取笔的信息
    private static final String GET_PEN_INFO = "0218007C";
    // 进入OTA
    private static final String SET_PEN_IAP = "02000083";
    // 获取应用层路径
    private static final String GET_APP_LOCTION = "0208002B";
    // 重启应用
    private static final String PEN_RESTART_APP = "020300BC";
    /**
     * Fixed commands are complete hex strings written as they are; the prefixes SET_PEN_NAME,
     * SET_PEN_RTC, SET_SPP and SET_PAG_NUM are completed with payload bytes and a CRC byte by the
     * methods that send them.
     */
    private static final String CLRAR_MEMORY_CACHE = "021700BF";
    private static final String GET_PEN_RTC = "02150095";
    private static final String SET_PEN_RTC = "021604";
    private static final String PEN_SYN_NUM = "02140080";
    private static final String SET_BOOT_INIT = "024201003C";
    private static final String HOVER_MODE = "021000D4";
    private static final String STAND_MODE = "021200FE";
    private static final String P101_STAND_MODE = "02190069";
    private static final String SET_OFF_TIME = "021A02";
    private static final String SET_SPP = "021B06";
    private static final String SET_PAG_NUM = "021F";
    /**
     * Counters of decoded and undecodable points, and whether the latest frame number directly
     * followed the previous one; all three are updated by handleCoordDataV1.
     */
    private long errorCount;
    private long rightCount;
    private boolean consequent;
    /**
     * Stroke number from the last pen-down record, attached to every later CoordinateInfo until
     * the next pen-down record replaces it.
     */
    private int strokeNum;
    /**
     * Set by a pen-down record or by the first point after a pen-up, cleared by a pen-up record;
     * it decides whether a point is reported with the -114 state or the -26 state.
     */
    private boolean isPenDown = false;
    /**
     * Page address text a.b.c.d taken from the last page-address or pen-up record; null until the
     * first such record arrives.
     */
    private String pageAddres;
    /**
     * Running timestamp in epoch milliseconds: pen-down records reset it, elapsed-time fields
     * advance it in 4 ms steps, and handGetPenRTC overwrites it.
     */
    private long timeLong;
    /**
     * Index into mPackageList of the firmware package being written; it reaches the list size once
     * the last package is accepted.
     */
    private int packageCurrentItem;
    /**
     * V2 packets that arrived while an earlier packet number was still missing, held in arrival
     * order until handleCoordDataV2 can parse them in sequence.
     */
    private ConcurrentLinkedQueue<byte[]> concurrentDataLinkedQueue;
    /**
     * Packet numbers 0 to 31 found missing in the V2 stream; every acknowledgement lists them, and
     * each is removed when its packet is parsed in order.
     */
    private ConcurrentLinkedQueue<Integer> concurrentLostNumLinkedQueue;
    private ConcurrentLinkedQueue<Integer> concurrentLostNumSendLinkedQueue;
    //运算模块
    private int mFrameNum = -1;
    /**
     * mForceNum, mX and mY hold the last V2 pressure and position; relative records add signed
     * offsets to mX and mY, and 0x02 records report them again.
     */
    private int mForceNum;
    /**
     * Last accepted 5-bit packet number; -1 means none yet, which makes handleCoordDataV2 seed it
     * from the first packet instead of recording losses.
     */
    private int mPackageNum = -1;
    private int mX;
    private int mY;
    private boolean isStartOverTime;
    /**
     * Battery level, memory figure and offline data length from the latest pen-info reply, passed
     * together to onRemainBatteryAndMemory.
     */
    private int memoryNum;
    private int batteryNum;
    private int offLineDataLength;
    /**
     * Next V2 packet number the analyzer accepts, kept mod 32; while losses are pending, packets
     * with other numbers wait in concurrentDataLinkedQueue.
     */
    private int mExpertAnalyzeNum;
    /**
     * Firmware packages from the unzipped download, one SparseArray of hex commands per package,
     * looked up by keys 0 to size-1.
     */
    private ArrayList<SparseArray<String>> mPackageList;
    /**
     * True during the reboot-and-reconnect phase of an update: onNotifySuccess then resumes the
     * update with getApplicationLocation instead of the startup queries, and MSG_SCAN_DELAY and
     * the reconnect callbacks act only while it is set.
     */
    private boolean reBootConnect = false;
    /**
     * Reconnection failures during an update, shared by connect failures, disconnections and
     * notify failures; the fourth one reports failure code 2. openPenStream resets it.
     */
    private int reBootConnectCount = 0;
    /**
     * Command index from the latest 0xC2 reply; resending of the current package restarts from
     * this index.
     */
    private int expertNum;
    /**
     * False while a command starting with 0242 waits for its 0xC2 reply; MSG_TIME_200 keeps
     * re-sending that command every 200 ms until handlePenExpert sets this true.
     */
    private boolean response;
    /**
     * Offline bytes announced by the first pen-info reply, and bytes counted so far at 8 per
     * parsed record; points are flagged offline while the count stays within the total, and the
     * total drops to 0 once the count passes it.
     */
    private int offLineDataAllSize;
    private int offLineDateCurrentSize;
    /**
     * Copied into every CoordinateInfo; true while the parsed records still fall within the
     * announced offline data.
     */
    private boolean isOfflineData;
    /**
     * Set by 0x90 notifications and cleared by 0x92 or 0x99 notifications; in hover mode offline
     * counting and V2 loss tracking are skipped, and every point gets the -114 state.
     */
    private boolean hoverMode;
    /**
     * Version digits joined as text, so 1, 6 and 0 give "160"; the numeric value chooses
     * penVersion and whether the MTU is requested.
     */
    private String mSoftVersionInteger;
    private String mHardVersionInteger;
    /**
     * Keeps updata from starting a second download before onDownLoadFinished of the first.
     */
    private boolean downLoading;
    private BleUpdateCallback mBleUpdateCallback;
    /**
     * Serial number from the 0x94 reply; passed to onVersionAndserialNumber and to the upload
     * after a successful update.
     */
    private String mPenSyncNum;
    private String mSoftVersion;
    private String mHardVersion;
    private String mBleDeviceKey;
    /**
     * MAC read back from SharedPreferences when the pen enters IAP; reconnect callbacks only react
     * to this MAC, and MSG_CONNECT connects to it.
     */
    private String mBleDeviceMac;
    /**
     * Coordinate format: 0 until pen info arrives, 1 for software version integers below 160 and 2
     * otherwise; handleBLEData sends both 0 and 2 to the V2 parser.
     */
    private int penVersion = 0;


    private BlePenStreamManager() {
    }

    /**
     * Locks on the class so that callers who find the field null after closePenStream create only
     * one replacement between them.
     */
    public static BlePenStreamManager getInstance() {
        synchronized (BlePenStreamManager.class) {
            if (mBlePenStreamManager == null) {
                mBlePenStreamManager = new BlePenStreamManager();
            }
        }
        return mBlePenStreamManager;
    }

    public boolean init(Context context, byte[] key) {
        return BlePenManager.getInstance().init(context, key);
    }

    /**
     * 6、扫描
     */

    public void scan(BleScanCallback callback) {
        BlePenManager.getInstance().scan(callback);
    }

    /**
     * 7、取消扫描
     */

    public void cancelScan() {
        BlePenManager.getInstance().cancelScan();
    }

    /**
     * 8、连接BLE设备
     */

    public void connect(BleDevice bleDevice, BleGattCallback callback) {


        // Both arguments are checked here so that a null fails with IllegalArgumentException
        // before BlePenManager is reached.
        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BlePenManager.getInstance().connect(bleDevice, callback);
    }

    /**
     * 8、连接BLE设备
     */

    public void connect(String mac, BleGattCallback callback) {


        // TextUtils.isEmpty rejects both a null and an empty MAC.
        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        BlePenManager.getInstance().connect(mac, callback);
    }

    /**
     * 9、断开BLE连接
     */

    public void disconnect(final BleDevice bleDevice) {

        if (bleDevice == null) {
            throw new IllegalArgumentException("bleDevice can not be Null!");
        }
        // Posting runs the disconnect on the main looper, in order with other handler work such as
        // queued writes and reconnect steps.
        if (mHandle != null) {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    BlePenManager.getInstance().disconnect(bleDevice);
                }
            });
        } else {
            BlePenManager.getInstance().disconnect(bleDevice);

        }
    }

    /**
     * 9、断开BLE连接
     */

    public void disconnect(final String mac) {

        if (TextUtils.isEmpty(mac)) {
            throw new IllegalArgumentException("mac can not be Null!");
        }
        if (mHandle != null) {
            mHandle.post(new Runnable() {
                @Override
                public void run() {
                    BlePenManager.getInstance().disconnect(mac);
                }
            });
        } else {
            BlePenManager.getInstance().disconnect(mac);
        }
    }

    /**
     * 10、查询是否处在连接状态
     */

    public boolean isConnected(BleDevice bleDevice) {
        return BlePenManager.getInstance().isConnected(bleDevice);
    }

    /**
     * 10、查询是否处在连接状态
     */

    public boolean isConnected(String mac) {
        return BlePenManager.getInstance().isConnected(mac);
    }


    public void enableLog(boolean enable) {
        BlePenManager.getInstance().enableLog(enable);
    }

    public String getSdkVersion() {
        return BlePenManager.getInstance().getSdkVersion();
    }

    // 获取笔的软硬件版本信息
    public void getPenInfo() {
        // Like the other command senders, this posts MSG_WRITE_ADD with a 10 ms delay instead of
        // writing, so the command joins cmdList and is written only after earlier commands
        // succeed.
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_PEN_INFO;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 设置为悬浮模式
    public void setHoverMode() {
        // hoverMode changes only when a 0x90 or 0x92 notification arrives, not when this command
        // is queued.
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = HOVER_MODE;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 设置为标准模式
    public void setStandMode() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        Log.d(TAG, "setStandMode: " + STAND_MODE);
        message.obj = STAND_MODE;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 获取笔名
    private void getPenName() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_PEN_NAME;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 设置笔名
    private void setPenName(String penName) {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        // 转换传进来的蓝牙名称
        String payload = HexUtil.stringToAscii(penName);
        // 生成CRC8
        CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
        // The length field is "0" followed by the decimal character count, so it forms a single
        // byte only for names of 1 to 9 characters; "Pen01" gives "05".
        String payloadLen = "0" + penName.length();
        String payloadAll = SET_PEN_NAME + payloadLen + payload;
        byte[] payloadHex = HexUtil.hexStringToBytes(payloadAll);
        // The CRC covers prefix, length and name bytes. Long.toHexString drops a leading zero, so
        // a CRC of 0x0A becomes "a" and is padded to "0a" to stay one byte.
        long crc = calculator.Calc(payloadHex, 0, payloadHex.length);
        String s = Long.toHexString(crc);
        if (s.length() == 1){
            s = "0" + s;
        }
        message.obj = payloadAll + s;
        Log.d(TAG, "setPenName: " + payloadAll + s);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 删除离线数据
    public void clearMemoryCache() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = CLRAR_MEMORY_CACHE;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 获取笔的序列号
    public void getPenSyncNum() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = PEN_SYN_NUM;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 获取笔的时间
    public void getPenRTC() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_PEN_RTC;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 设置笔的时间
    public void setPenRTC(long timestamp) {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        try {
            long time;
            // Whole seconds since BASE_TIME_LONG plus one; a timestamp 5,000 ms after the base
            // gives 6. handGetPenRTC reads seconds back without subtracting that one.
            time = (timestamp - simpleDateFormat.parse(BASE_TIME_LONG).getTime()) / 1000 + 1;
            byte[] readBuffer = new byte[4];
            // Splits the seconds into four bytes, least significant first: 6 becomes 06 00 00 00
            // and 300 becomes 2C 01 00 00.
            for (int i = 0; i < 4; i++) {
                readBuffer[i] = Long.valueOf(time & 0x000000FF).byteValue();
                time = time >> 8;
            }
            String timeString = HexUtil.formatHexString(readBuffer, false);
            CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
            byte[] payloadHex = HexUtil.hexStringToBytes(SET_PEN_RTC + timeString);
            long crc = calculator.Calc(payloadHex, 0, payloadHex.length);
            String string = Long.toHexString(crc);
            if (string.length() == 1){
                string = "0" + string;
            }
            message.obj = SET_PEN_RTC + timeString + string;
            if (mHandle != null) {
                mHandle.sendMessageDelayed(message, 10);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs; no command is queued and the argument is not used.
     */
    public void setPenOFFTime(int time) {
        Log.d(TAG, "setPenOFFTime: 该固件不支持设置定时关机");
    }

    private void setSPP(int before, int open, int delay) {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        // Each of the three values becomes two bytes, low byte first, so 0x0102 becomes 02 01 and
        // any bits above 16 are dropped.
        byte[] readBuffer = new byte[2];
        for (int i = 0; i < 2; i++) {
            readBuffer[i] = Integer.valueOf(before & 0xff).byteValue();
            before = before >> 8;
        }
        byte[] readBuffer2 = new byte[2];
        for (int i = 0; i < 2; i++) {
            readBuffer2[i] = Integer.valueOf(open & 0xff).byteValue();
            open = open >> 8;
        }
        byte[] readBuffer3 = new byte[2];
        for (int i = 0; i < 2; i++) {
            readBuffer3[i] = Integer.valueOf(delay & 0xff).byteValue();
            delay = delay >> 8;
        }
        String before2 = HexUtil.formatHexString(readBuffer, false);
        String open2 = HexUtil.formatHexString(readBuffer2, false);
        String delay2 = HexUtil.formatHexString(readBuffer3, false);
        CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
        // The CRC over the prefix and six value bytes is appended, padded to two hex digits as in
        // setPenName.
        byte[] payloadHex = HexUtil.hexStringToBytes(SET_SPP + before2 + open2 + delay2);
        long crc = calculator.Calc(payloadHex, 0, payloadHex.length);
        String string = Long.toHexString(crc);
        if (string.length() == 1){
            string = "0" + string;
        }
        message.obj = SET_SPP + before2 + open2 + delay2 +  string;
        Log.d(TAG, "setSPP: " + message.obj);
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    //重启应用
    private void restartApplication() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = PEN_RESTART_APP;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    /**
     * 检查更新
     */
    public void checkVersion(boolean isDebug, BleCheckVersionCallback callback) {
        // Needs an earlier pen-info reply and an opened stream: without both version strings
        // nothing is requested and the callback is never called.
        if (mSoftVersion != null && mHardVersion != null){
            String pentype = "TD-602";
            String deviceName = mBleDevice.getName();
            // The pen type sent to the server is the first six characters of the device name;
            // shorter or missing names keep the fixed default.
            if (deviceName != null && deviceName.length() >= 6) {
                pentype = deviceName.subSequence(0, 6).toString();
                Log.d(TAG, "checkVersion: " + pentype);
            }
            String url1 = Updater.getServer() + "/Main/Down?" + "pentype=" + pentype + "&prrv=Official&" + "version="  + mSoftVersion + "&hversion=" + mHardVersion;
            String url2 = Updater.getServer() + "/Main/TestDown?" + "pentype=" + pentype + "&prrv=OfficialTest&" + "version="  + mSoftVersion + "&hversion=" + mHardVersion;
            // isDebug swaps in the test endpoint; the request is made only when a callback is
            // given.
            if (isDebug) {
                url1 = url2;
            }
            if (callback != null){
                Updater.check(url1, callback);
            }
        }
    }

    /**
     * 升级
     */
    public void updata(String url, BleUpdateCallback bleUpdateCallback) {
        if (TextUtils.isEmpty(url) || bleUpdateCallback == null){
            Log.d(TAG, "updata: null");
            return;
        }
        // A second call while downloading is ignored; downLoading is cleared in onDownLoadFinished
        // whether or not packages were returned.
        if (downLoading){
            Log.d(TAG, "updata: now is downLoading:" + downLoading);
            return;
        }
        mBleUpdateCallback = bleUpdateCallback;
        downLoading = true;
        bleUpdateCallback.onUpdateStart();
        Updater.downloadAndUnzip(url, new BleDownLoadCallback() {
            @Override
            public void onDownLoading(int progress) {
                // Each progress tick is reported as step 1 with 0 percent; the progress value
                // itself is not passed on.
                bleUpdateCallback.onUpdating(1,"1、下载解压缩",0);
            }

            @Override
            public void onDownLoadFinished(ArrayList arrayList) {
                // Stores the packages and queues the app-location query; handleAppLocation later
                // starts writing from mPackageList or requests IAP first.
                if (arrayList != null && arrayList.size() > 0){
                    mPackageList = arrayList;
                    bleUpdateCallback.onUpdating(2, "2、进入boot并重启", 0);
                    getApplicationLocation();
                }else {
                    bleUpdateCallback.onUpdateFinished(1, "1、下载解压缩失败");
                }
                downLoading = false;
            }
        });
    }

    /**
     * 逐条发送第item个固件包内的指令
     */
    private void writeFirmware(int item) {
        // Progress is item*100/size, so item 2 of 5 packages reports 40 percent.
        if (mPackageList != null && mPackageList.size() > 0){
            int size = mPackageList.size();
            mBleUpdateCallback.onUpdating(3, "3、写入固件信息:" +  item + "/" + size, item * 100 / size);
            SparseArray<String> firmware = mPackageList.get(item);
            if (firmware != null){
                int firmwareSize = firmware.size();
                // Commands are looked up by keys 0 to size-1 and queued with no delay, keeping
                // their order in cmdList.
                for (int i = 0; i < firmwareSize; i++) {
                    String cmd = firmware.get(i);
                    Message message = Message.obtain();
                    message.what = MSG_WRITE_ADD;
                    message.obj = cmd;
                    if (mHandle != null) {
                        mHandle.sendMessageDelayed(message, 0);
                    }
                }
            }
        }
    }

    // 进入升级
    private void setPenIAP() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = SET_PEN_IAP;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    // 获取应用层路径
    private void getApplicationLocation() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = GET_APP_LOCTION;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }

    private void setBootInit() {
        Message message = Message.obtain();
        message.what = MSG_WRITE_ADD;
        message.obj = SET_BOOT_INIT;
        if (mHandle != null) {
            mHandle.sendMessageDelayed(message, 10);
        }
    }


    /**
     * Main-looper handler that schedules cmdList writes, the 0242 resend timer and the reconnect
     * sequence used while updating.
     */
    class MyHandle extends Handler {
        MyHandle(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIME_200:
                    // response is still false, so the 0242 command got no 0xC2 reply within 200
                    // ms; it is written again, which arms this timer once more.
                    if (!response) {
                        String data = (String) msg.obj;
                        Message message = Message.obtain();
                        message.what = MSG_WRITE_EXECUTE;
                        message.obj = data;
                        sendMessageDelayed(message, 1);
                    }
                    break;
                case MSG_WRITE_ADD:
                    String data = (String) msg.obj;
                    // A size of 1 after adding means no command was in flight, so the write starts
                    // here; otherwise onWriteSuccess starts it when it reaches the head.
                    if (cmdList != null) {
                        cmdList.add(data);
                        // 需要先发送完一条指令再发另一条
                        if (cmdList.size() == 1) {
                            Message message = Message.obtain();
                            message.what = MSG_WRITE_EXECUTE;
                            message.obj = data;
                            this.sendMessageDelayed(message, 1);
                        }
                    }
                    break;
                case MSG_WRITE_EXECUTE:
                    String command = (String) msg.obj;
                    // The result arrives in bleWriteCallback, which removes the head and writes
                    // the next command, or retries.
                    BlePenManager.getInstance().write(mBleDevice
                            , "0000fff0-0000-1000-8000-00805f9b34fb"
                            , "0000fff3-0000-1000-8000-00805f9b34fb"
                            , HexUtil.hexStringToBytes(command),
                            bleWriteCallback);
                    // Only commands with this prefix are guarded by the 200 ms resend timer; the
                    // others rely on the write callback alone.
                    if (command.startsWith("0242")) {
                        response = false;
                        Message message = Message.obtain();
                        message.what = MSG_TIME_200;
                        message.obj = command;
                        this.sendMessageDelayed(message, 200);
                    }
                    break;
                case MSG_NOTIFY_WHAT:
                    Log.d(TAG, "MSG_NOTIFY_WHAT: " + System.currentTimeMillis());
                    // Enables notifications on the pen's notify characteristic; bleNotifyCallback
                    // then sends the startup queries or resumes an update.
                    BlePenManager.getInstance().notify(mBleDevice
                            , "0000fff0-0000-1000-8000-00805f9b34fb"
                            , "0000fff2-0000-1000-8000-00805f9b34fb"
                            , bleNotifyCallback);
                    break;
                case MSG_CONNECT:
                    String mac = (String) msg.obj;
                    Log.d(TAG, "connecting : " + mac);
                    // This connection callback serves only update reconnection; events for MACs
                    // other than mBleDeviceMac are ignored.
                    if (mac != null){
                        BlePenManager.getInstance().connect(mac, new BleGattCallback() {
                            @Override
                            public void onStartConnect() {
                                Log.d(TAG, "onStartConnect: ");
                            }

                            @Override
                            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                                String mac = bleDevice.getMac();
                                // Each failure raises reBootConnectCount; counts 1 to 3 disconnect
                                // and retry through MSG_SCAN_DELAY after 3 s, and count 4 reports
                                // failure code 2.
                                if (mac.equals(mBleDeviceMac)) {
                                    Log.d(TAG, "onConnectFail: " + bleDevice.getMac());
                                    reBootConnectCount++;
                                    if (reBootConnectCount > 3) {
                                        mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                                    } else {
                                        disconnect(bleDevice);
                                        mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY,3000);
                                    }
                                }
                            }

                            @Override
                            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                Log.d(TAG, "onConnectSuccess: " + bleDevice.getMac() + "   --->" +  System.currentTimeMillis());
                                // When a stream callback exists, notifications are enabled 5 s
                                // after reconnecting and reBootConnect is set, so onNotifySuccess
                                // resumes the update.
                                if (mBlePenStreamCallback != null){
                                    mHandle.sendEmptyMessageDelayed(MSG_NOTIFY_WHAT,5000);
                                    reBootConnect = true;
                                }
                            }

                            @Override
                            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                                Log.d(TAG, "onDisConnected: " + bleDevice.getMac());
                                String mac = bleDevice.getMac();
                                if (mac.equals(mBleDeviceMac)) {
                                    // Disconnections count only while reBootConnect is true, which
                                    // handleAppLocation and handlePenReStart clear; the count and
                                    // limit match onConnectFail.
                                    if (reBootConnect) {
                                        disconnect(bleDevice);
                                        reBootConnectCount++;
                                        if (reBootConnectCount > 3) {
                                            mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                                        } else {
                                            mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY,3000);
                                        }
                                    }
                                }
                            }
                        });
                    }
                    break;
                case MSG_SCAN_DELAY:
                    // Ignored when the reboot phase ended before the delay expired.
                    if (!reBootConnect){
                        return;
                    }
                    // Stops any running scan, then connects to the saved MAC after 500 ms.
                    cancelScan();
                    Message message = Message.obtain();
                    message.what = MSG_CONNECT;
                    message.obj = mBleDeviceMac;
                    mHandle.sendMessageDelayed(message, 500);
                    Log.d(TAG, "onScanning and connecting: " + mBleDeviceMac);
                    break;
            }
        }
    }

    public void openPenStream(final String mac,final BlePenStreamCallback blePenStreamCallback) {
        // Resolves the MAC to a BleDevice through BlePenManager and continues with the device
        // overload.
        openPenStream(BlePenManager.getInstance().mac2BleDevice(mac),blePenStreamCallback);
    }

    public void openPenStream(final BleDevice bleDevice, final BlePenStreamCallback blePenStreamCallback) {
        mBleDevice = bleDevice;
        // Key and MAC are saved so that handlePenIAP can read them back when the pen reboots for
        // an update.
        String bleDeviceKey = bleDevice.getKey();
        String bleDeviceMac = bleDevice.getMac();
        SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).putSP("bleDeviceKey", bleDeviceKey);
        SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).putSP("bleDeviceMac", bleDeviceMac);
        // Resets session state so a new stream starts with no offline totals, no packet history
        // (-1) and no firmware progress; the loss and buffer queues are replaced with new ones.
        offLineDataAllSize = 0;
        offLineDateCurrentSize = 0;
        mFrameNum = -1;
        mPackageNum = -1;
        penVersion = 0;
        reBootConnectCount = 0;
        memoryNum = 0;
        batteryNum = 0;
        offLineDataLength = 0;
        openFirstCMD = false;
        if (mPackageList != null) {
            mPackageList.clear();
        }
        isPenDown = false;
        mPackageNum = -1;
        reBootConnectCount = 0;
        reBootConnect = false;
        concurrentDataLinkedQueue = new ConcurrentLinkedQueue<>();
        concurrentLostNumLinkedQueue = new ConcurrentLinkedQueue<>();
        concurrentLostNumSendLinkedQueue = new ConcurrentLinkedQueue<>();
        packageCurrentItem = 0;


        mBlePenStreamCallback = blePenStreamCallback;
        // A new cmdList drops commands still queued from an earlier session.
        cmdList = new LinkedList<>();
        bleWriteCallback = new BleWriteCallback() {

            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                BleLog.d("onWriteSuccess: " + HexUtil.formatHexString(justWrite, true));
                // The head is the command just written, so it is removed and the next one, if any,
                // is written after 1 ms.
                if (cmdList != null && cmdList.size() > 0) {
                    cmdList.remove();
                }
                if (cmdList != null && cmdList.size() > 0) {
                    String command = cmdList.getFirst();
                    Message msg = Message.obtain();
                    msg.what = MSG_WRITE_EXECUTE;
                    msg.obj = command;
                    mHandle.sendMessageDelayed(msg, 1);
                }

            }

            @Override
            public void onWriteFailure(BleException exception) {
                BleLog.d("onWrite Failure " + exception.getDescription());
                // Retries are spaced 2 ms apart and are not counted, so while connected the head
                // is written again until one write succeeds.
                if (cmdList != null && cmdList.size() > 0) {
                    // 失败的指令留在队首重发；已断开时照旧取出（不再反复重发）
                    String command = isConnected(mBleDevice) ? cmdList.getFirst() : cmdList.remove();
                    Message msg = Message.obtain();
                    msg.what = MSG_WRITE_EXECUTE;
                    msg.obj = command;
                    mHandle.sendMessageDelayed(msg, 2);
                    BleLog.d("onWrite Failure and delaed 10 reWrite" + exception.getDescription());

                }
            }
        };


        bleNotifyCallback = new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                BleLog.d("bleNotifyCallback onNotifySuccess: ");
                // Arms the first pen-info reply to record the offline total and clears any offline
                // flag left from an earlier session.
                openFirstCMD = true;
                isOfflineData = false;

                // During update reconnection the startup queries are skipped and the update
                // continues with the app-location query.
                if (reBootConnect) {
                    getApplicationLocation();
                } else {
                    // 获取笔的序列号
                    getPenSyncNum();
                    // 获取当前的固件信息
                    getPenInfo();
                }

                // The open status is reported 1 s later, after the startup commands have been
                // queued.
                mHandle.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBlePenStreamCallback.onOpenPenStreamStatus(true, "建立通讯成功");
                    }
                }, 1000);

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                BleLog.d("onNotifyFailure " + exception.toString());
                // During update reconnection a notify failure also counts, and the fourth reports
                // code 2; in every case the device is disconnected and failure is reported.
                if (reBootConnect) {
                    reBootConnectCount++;
                    if (reBootConnectCount > 3) {
                        mBleUpdateCallback.onUpdateFinished(2, "进入boot并重启重连失败");
                    }
                }
                disconnect(bleDevice);
                mBlePenStreamCallback.onOpenPenStreamStatus(false, "建立通讯失败");
            }


            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Every notification, coordinates and update replies alike, goes through
                // handleBLEData.
                handleBLEData(data);
            }
        };

        // 200 ms later the handler enables notifications, which ends in onNotifySuccess or
        // onNotifyFailure.
        mHandle.sendEmptyMessageDelayed(MSG_NOTIFY_WHAT, 200);
    }


    /**
     *  从assets中读取记录的数据进行解析
     */
    private void dataFormAssets() {
        // Replays logged notification lines from the pen.txt asset on a pool thread, 16 ms apart,
        // through handleBLEData as if they were received live; handleBLEData is synchronized, so
        // replayed and live packets are handled one at a time.
        ThreadManager.getThreadPollProxy().execute(new Runnable() {
            @Override
            public void run() {
                String line;
                try {
                    InputStream inputStream = BlePenManager.getInstance().getmContext().getAssets().open("pen.txt");
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedreader = new BufferedReader(inputStreamReader);
                    while ((line = bufferedreader.readLine()) != null) {
                        // Only lines with this marker are used; the hex after it, with spaces
                        // removed, becomes the packet bytes.
                        if (line.contains("onCharacteristicChanged notify: ")){
                            String hexString = line.split("onCharacteristicChanged notify: ")[1].replace(" ", "");
                            byte[] data = HexUtil.hexStringToBytes(hexString);
                            Log.d(TAG, "onNotifySuccess:readfromFile hexString " + HexUtil.formatHexString(data,true));
                            Thread.sleep(16);
                            handleBLEData(data);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean closePenStream() {
        // Clears the session and nulls the singleton so the next getInstance builds a new manager;
        // returns the stopNotify result, or false when no device was opened.
        openFirstCMD = false;
        if (mPackageList != null) {
            mPackageList.clear();
        }
        if (cmdList != null) {
            cmdList.clear();
            cmdList = null;
        }
        mBlePenStreamManager = null;
        return mBleDevice != null ? BlePenManager.getInstance().stopNotify(mBleDevice, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb") : false;
    }

    public BlePenStreamCallback getBlePenStreamCallback() {
        return mBlePenStreamCallback;
    }


    /**
     *  以下是处理解析各个分包的方法
     */
    private synchronized void handleBLEData(byte[] data) {
        // A frame needs at least a command byte at index 1 and a trailing CRC byte.
        if (data.length < 2) {
            BleLog.d("ignore handleBLEData penData.length < 2");
            return;
        }
        // 检查Crc 如果校验和不成功则忽略
        CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
        // The CRC covers every byte but the last; a 5-byte frame is checked over bytes 0 to 3
        // against byte 4, and a mismatch drops the frame after a log line.
        long crc = calculator.Calc(data, 0, data.length - 1);
        int srcCrc = data[data.length - 1] & 0xff;
        if (srcCrc != crc) {
            BleLog.d("ignore handleBLEData: crc-->" + crc + "         srcCrc-->" + srcCrc);
            return;
        }
        // Codes are compared partly in hex and partly in decimal: 136 is 0x88, 146 is 0x92, 148 is
        // 0x94, 149 is 0x95, 150 is 0x96, 151 is 0x97, 152 is 0x98, 155 is 0x9B, 156 is 0x9C, 159
        // is 0x9F, 194 is 0xC2 and 223 is 0xDF.
        int commandCode = data[1] & 0xff;

        if (commandCode == 0x99) {
            handStanderCoorData(data);
        } else if (commandCode == 0x8f) {
            handlePenName(data);
        } else if (commandCode == 0x82) {
            handlePenWriteResult(data);
        } else if (commandCode == 0x80) {
            handlePenIAP(data);
        } else if (commandCode == 0x83) {
            handlePenReStart(data);
        } else if (commandCode == 136) {
            handleAppLocation(data);
        } else if (commandCode == 149) {
            handGetPenRTC(data);
        } else if (commandCode == 150) {
            handSetPenRTCResult(data);
        } else if (commandCode == 151) {
            handDelectMemoryResult(data);
        } else if (commandCode == 155) {
            handSetSPPData(data);
        } else if (commandCode == 146) {
            handStanderCoorData(data);
        } else if (commandCode == 144) {
            handHoverCoordData(data);
        } else if (commandCode == 148) {
            handPenSyncNumData(data);
        } else if (commandCode == 152) {
            handPenInfoData(data);
        } else if (commandCode == 156) {
            handleActiveReport(data);
        } else if (commandCode == 223) {
            // 0xDF coordinate packets are acknowledged: V1 acknowledges after parsing, even for
            // repeats, while V2 acknowledges inside handleCoordDataV2. penVersion 0, before pen
            // info arrives, uses V2.
            if (penVersion == 1){
                handleCoordDataV1(data);
                handleResponseData();
            }else {
                handleCoordDataV2(data);
            }
        } else if (commandCode == 159) {
            // 0x9F packets are parsed the same way but never acknowledged.
            if (penVersion == 1){
                handleCoordDataV1(data);
                return;
            }
            handleCoordDataV2(data);
        } else if (commandCode == 194) {
            handlePenExpert(data);
        }
    }

    private void handlePenReStart(byte[] data) {
        // Needs the status byte at index 3 plus the CRC.
        if (data.length < 5) {
            BleLog.d("ignore handlePenReStart payloadDataLength<5");
            return;
        }
        // The pen is disconnected either way; only status 0x06 counts as success, ending the
        // reboot phase and reporting code 0, and any other status reports code 4.
        disconnect(mBleDevice);
        int state = data[3] & 0xff;
        if (state == 0x06) {
            reBootConnect = false;
            BleLog.d("OTA升级成功");
            mBleUpdateCallback.onUpdateFinished(0, "OTA升级成功");
            // The update log is uploaded only when both the version and the serial number were
            // received in this session.
            if (!TextUtils.isEmpty(mSoftVersion) && !TextUtils.isEmpty(mPenSyncNum)) {
                Updater.uploadUpdateLog(mSoftVersion, mPenSyncNum);
            }
        }else {
            BleLog.d("OTA升级失败");
            mBleUpdateCallback.onUpdateFinished(4, "OTA升级失败");
        }
    }

    private void handlePenExpert(byte[] data) {

        if (data.length < 5) {
            BleLog.d("ignore handlePenExpert payloadDataLength<5");
            return;
        }
        // A 0xC2 reply answers the pending 0242 command, so the resend timer is cancelled and
        // response is set true before any resend.
        mHandle.removeMessages(MSG_TIME_200);
        expertNum = data[3] & 0xff;
        Log.d(TAG, "handlePenExpert: expertNum" + expertNum);
        // For any package but the last, values 5 and 0x85 resend nothing; otherwise commands from
        // index expertNum to the end are queued again, so 3 with 10 commands resends 3 to 9.
        if (packageCurrentItem < mPackageList.size() - 1) {
            SparseArray<String> firmware = mPackageList.get(packageCurrentItem);
            int firmwareSize = firmware.size();
            response = true;
            if (5 != expertNum && expertNum != 0x85) {
                // Each command is queued 1 ms ahead and the thread sleeps 10 ms between
                // insertions.
                for (int i = expertNum; i < firmwareSize; i++) {
                    String cmd = firmware.get(i);
                        Message message = Message.obtain();
                        message.what = MSG_WRITE_ADD;
                        message.obj = cmd;
                        mHandle.sendMessageDelayed(message, 1);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
            }

        } else {
            SparseArray<String> firmware = mPackageList.get(packageCurrentItem);
            int firmwareSize = firmware.size();
            response = true;
            // For the last package nothing is resent when expertNum equals the command count plus
            // 5, which is 15 for a 10-command package.
            if (expertNum != (firmwareSize + 5)) {
                for (int i = expertNum; i < firmwareSize; i++) {
                    String cmd = firmware.get(i);
                        Message message = Message.obtain();
                        message.what = MSG_WRITE_ADD;
                        message.obj = cmd;
                        mHandle.sendMessageDelayed(message, 1);
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
            }
        }
    }

    /**
     * 处理固件包写入结果
     */
    private void handlePenWriteResult(byte[] data) {
        if (data.length < 5) {
            BleLog.d("ignore handlePenWriteResult payloadDataLength<5");
            return;
        }
        // Status 0x06 accepts the package: the next one is written, or after the last one the
        // restart command is queued; 0x0F reports code 4, and any other status requests IAP again.
        int state = data[3] & 0xff;
        if (state == 0x06) {
            int size = mPackageList.size();
            // With 3 packages, acceptances at items 0 and 1 write items 1 and 2, and acceptance at
            // item 2 moves to 3 and restarts; a later 0x06 matches neither branch.
            if (packageCurrentItem == size - 1) {
                BleLog.d("updata last package restart application");
                packageCurrentItem += 1;
                mBleUpdateCallback.onUpdating(4, "4、笔端重启", 100);
                restartApplication();
            } else if (packageCurrentItem < size - 1) {
                packageCurrentItem += 1;
                writeFirmware(packageCurrentItem);
                BleLog.d("updata package position: " + packageCurrentItem);
            }
        }else if (state == 0x0F){
            mBleUpdateCallback.onUpdateFinished(4, "OTA升级失败");
        } else {
            setPenIAP();
        }
    }

    private void handlePenIAP(byte[] data) {
        if (data.length < 4) {
            BleLog.d("ignore handlePenIAP payloadDataLength<4");
            return;
        }
        // 断开连接后重新连接
        mBleDeviceKey = SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).getSP("bleDeviceKey");
        mBleDeviceMac = SharedPreferencesUtil.getInstance(BlePenManager.getInstance().getmContext()).getSP("bleDeviceMac");
        // Disconnects, marks the reboot phase and starts the reconnect chain after 1 s:
        // MSG_SCAN_DELAY, then MSG_CONNECT, then notifications 5 s after connecting.
        disconnect(mBleDevice);
        reBootConnect = true;
        mHandle.sendEmptyMessageDelayed(MSG_SCAN_DELAY, 1000);
    }

    private void handlePenName(byte[] data) {
        if (data == null) {
            return;
        }
        int dataLength = data.length;
        if (data.length < 4) {
            BleLog.d("ignore handlePenName payloadDataLength<4");
            return;
        }
        StringBuilder penName = new StringBuilder();
        // data[2] is a signed byte, so a length of 0x80 or more is negative and skips both the log
        // and the IAP request.
        int nameLength = data[2];
        if (nameLength > 0) {
            // Name characters run from index 3 to just before the CRC byte, one char per byte.
            for (int i = 3; i < dataLength - 1; i++) {
                penName.append((char) (data[i] & 0xff));
            }
            Log.d(TAG, "8F handlePenName: " + penName.toString());
            // A reply carrying a name is followed at once by the IAP request.
            setPenIAP();
        }
    }

    private void handleAppLocation(byte[] data) {
        if (data.length < 5) {
            BleLog.d("ignore handleAppLocation payloadDataLength<5");
            return;
        }
        int state = data[3] & 0xff;
        // Status 0x01 starts writing from package 0; status 0x02 ends the reboot flag and requests
        // IAP, whose reply reboots the pen and reconnects before this query is sent again.
        if (state == 0x01) {
            packageCurrentItem = 0;
            writeFirmware(packageCurrentItem);
        } else if (state == 0x02) {
            reBootConnect = false;
            setPenIAP();
        }
    }

    private void handleResponseData() {
        Message msg = Message.obtain();
        msg.what = MSG_WRITE_ADD;
        StringBuffer sendCommand = new StringBuffer();
        // The acknowledgement names the next expected packet, (mPackageNum + 1) mod 32, so 31
        // wraps to 00.
        int currentNumber = (mPackageNum + 1) & 0x1F;
        String currentNumString = Integer.toHexString(currentNumber);
        if (currentNumString.length() == 1) {
            currentNumString = "0" + currentNumString;
        }
        CrcCalculator calculator = new CrcCalculator(Crc8.Crc8Itu);
        if (concurrentLostNumLinkedQueue != null) {
            // The count byte is the number of losses plus one for the next expected number, masked
            // to 5 bits, so 31 losses would wrap to 0.
            String s = Integer.toHexString((byte) (concurrentLostNumLinkedQueue.size() + 1) & 0x1F);
            if (s.length() == 1) {
                s = "0" + s;
            }
            // Layout is prefix, count, next number, then each lost number; mPackageNum 4 with
            // losses 2 and 3 gives 021F 03 05 02 03 followed by the CRC.
            sendCommand.append(SET_PAG_NUM);
            sendCommand.append(s);
            sendCommand.append(currentNumString);
            for (Integer lostNum : concurrentLostNumLinkedQueue) {
                String s1 = Integer.toHexString(lostNum & 0x1F);
                if (s1.length() == 1) {
                    s1 = "0" + s1;
                }
                sendCommand.append(s1);
            }
        } else {
            String s = Integer.toHexString(1);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sendCommand.append(SET_PAG_NUM);
            sendCommand.append(s);
            sendCommand.append(currentNumString);
        }

        byte[] payloadHex = HexUtil.hexStringToBytes(sendCommand.toString());
        // The CRC over the whole command is appended, padded to two hex digits, before the command
        // is queued.
        long crc1 = calculator.Calc(payloadHex, 0, payloadHex.length);
        String s1 = Long.toHexString(crc1);
        if (s1.length() == 1) {
            s1 = "0" + s1;
        }
        sendCommand.append(s1);
        msg.obj = sendCommand.toString();
        if (mHandle != null) {
            mHandle.sendMessageDelayed(msg, 1);
        }

    }

    private void handSetPenRTCResult(byte[] data) {
        // data[2] is signed; the +4 covers the three header bytes before the payload and the
        // trailing CRC byte.
        int payloadLength = data[2];
        if (data.length < (payloadLength + 4)) {
            BleLog.d("ignore handSetPenRTCResult payloadDataLength<payloadLength+4");
            return;
        }
        // The result is only logged; nothing is reported to the callback.
        int state = data[3] & 0xff;
        if (state == 0x00) {
            BleLog.d("handSetPenRTCResult: 设置时间成功");
        } else {
            BleLog.d("handSetPenRTCResult: 设置时间失败");
        }
    }

    private void handGetPenRTC(byte[] data) {
        int payloadLength = data[2];
        if (data.length < (payloadLength + 4)) {
            BleLog.d("ignore handGetPenRTC payloadDataLength<payloadLength+4");
            return;
        }

        byte byte004 = data[3];
        byte byte005 = data[4];
        byte byte006 = data[5];
        byte byte007 = data[6];
        // Four bytes from index 3, least significant first, give seconds since BASE_TIME_LONG; 10
        // 00 00 00 is 16 s, so the time becomes the base plus 16000 ms.
        long timeSubSeconds = ((byte004) & 0xFF) + ((byte005 & 0xFF) << 8) + ((byte006 & 0xFF) << 16) + ((byte007 & 0xFF) << 24);
        long timeImpl = timeSubSeconds * 1000;
        try {
            timeLong = timeImpl + simpleDateFormat.parse(BASE_TIME_LONG).getTime();
            // This also overwrites timeLong, which the coordinate parsers use as their running
            // time.
            mBlePenStreamCallback.onCurrentTime(timeLong);
            BleLog.d("handleCoordDataV1: get formatTime" + simpleDateFormat.format(new Date(timeLong)));
        } catch (ParseException e) {
            e.printStackTrace();

        }
    }

    private synchronized void handleActiveReport(byte[] data) {
        int payloadLength = data[2];
        if (data.length < (payloadLength + 4)) {
            BleLog.d("ignore handleActiveReport payloadDataLength<payloadLength+4");
            return;
        }
        // data[3] is read signed; 0x05 and 0x08 go to onWarnActiveReport, 0x04 disconnects, 0x01
        // is only logged and other values are ignored.
        int state = data[3];
        switch (state) {
            case 0x01:
                BleLog.d("handleActiveReport: 设备启动");
                break;
            case 0x05:
                mBlePenStreamCallback.onWarnActiveReport(state);
                break;
            case 0x04:
                BleLog.d("handleActiveReport: 断开蓝牙连接");
                disconnect(mBleDevice);
                break;
            case 0x08:
                mBlePenStreamCallback.onWarnActiveReport(state);
                break;
            default:
                break;
        }
    }

    private void handHoverCoordData(byte[] data) {
        // The packet body is not read; only the mode flag changes.
        hoverMode = true;
    }

    private void handStanderCoorData(byte[] data) {
        hoverMode = false;
    }

    private void handSetSPPData(byte[] data) {
        // Passes the raw byte at index 3 to the same onWarnActiveReport callback used for active
        // reports, without a length check.
        int state = data[3];
        mBlePenStreamCallback.onWarnActiveReport(state);
    }


    private void handDelectMemoryResult(byte[] data) {
        int payloadLength = data[2];
        if (data.length < (payloadLength + 4)) {
            BleLog.d("ignore handDelectMemoryResult payloadDataLength<payloadLength+4");
            return;
        }
        // Zeroing the total stops offline counting in both parsers, so later points are reported
        // as not offline.
        offLineDataAllSize = 0;
        isOfflineData = false;
    }

    private void handPenSyncNumData(byte[] data) {
        StringBuilder serialNumber = new StringBuilder();
        int dataLength = data.length;
        // An 18-byte minimum gives at least 14 serial characters, read from index 3 up to the CRC
        // byte.
        if (dataLength < 18) {
            BleLog.d("ignore handDelectMemoryResult payloadDataLength<18");
            return;
        }
        for (int i = 3; i < dataLength - 1; i++) {
            serialNumber.append((char) (data[i] & 0xff));
        }
        mPenSyncNum = serialNumber.toString();

        Log.d(TAG, "handPenSyncNumData: " + mPenSyncNum);
    }

    private synchronized void handPenInfoData(byte[] data) {
        int dataLength = data.length;
        int payloadLength = data[2];
        if (dataLength < payloadLength + 4) {
            BleLog.d("ignore handleActiveReport payloadDataLength<payloadLength+4");
            return;
        }
        // Payload length 0x0A starts the fields at index 3 and 0x0C at index 5; any other length
        // leaves the start at 0. Fields are battery, memory, a 4-byte offline length with the low
        // byte first, then 2 software and 2 hardware version bytes.
        int startPosition = 0;
        if (payloadLength == 0x0A) {
            startPosition = 3;
        } else if (payloadLength == 0x0C) {
            startPosition = 5;
        }
        BleLog.d("handPenInfoData: " + HexUtil.formatHexString(data, true));

        batteryNum = (data[startPosition++]) & 0xff;
        // Battery values above 100 are reported as 0.
        if (batteryNum > 100 || batteryNum < 0) {
            batteryNum = 0;
        }
        memoryNum = (data[startPosition++]) & 0xff;
        int byte0 = (data[startPosition++]) & 0xff;
        int byte1 = ((data[startPosition++]) & 0xff) << 8;
        int byte2 = ((data[startPosition++]) & 0xff) << 16;
        int byte3 = ((data[startPosition++]) & 0xff) << 24;
        offLineDataLength = byte0 + byte1 + byte2 + byte3;
        //	 第一次包数据，给总量数据赋值
        if (openFirstCMD && offLineDateCurrentSize == 0) {
            offLineDataAllSize = offLineDataLength;
        }


        // Software bytes s0 and s1 give s1.high(s0).low(s0): 0x60, 0x01 becomes "1.6.0" and "160",
        // choosing V2, while 0x52, 0x01 gives 152 and V1. A nibble above 9 adds two digits, so
        // 0xA2, 0x01 gives 1102.
        int softwareVersionInt1 = (data[startPosition] & 0xF0) >> 4;
        int softwareVersionInt2 = data[startPosition++] & 0x0F;
        int softwareVersionInt3 = data[startPosition++] & 0xFF;
        mSoftVersion = softwareVersionInt3 + "." + softwareVersionInt1 + "." + softwareVersionInt2;
        mSoftVersionInteger = "" + softwareVersionInt3 + softwareVersionInt1 + softwareVersionInt2;
        int softIntegerSoftVersion = Integer.parseInt(mSoftVersionInteger);
        if (softIntegerSoftVersion >= 160){
            penVersion = 2;
        }else {
            penVersion = 1;
        }

        // The hardware version uses the same layout from the next two bytes, read without
        // advancing startPosition.
        int hardwareVersionInt1 = (data[startPosition] & 0xF0) >> 4;
        int hardwareVersionInt2 = data[startPosition] & 0x0F;
        int hardwareVersionInt3 = data[startPosition + 1] & 0xFF;
        mHardVersion = new StringBuffer().append(hardwareVersionInt3).append(".").append(hardwareVersionInt1).append(".").append(hardwareVersionInt2).toString();
        mHardVersionInteger = new StringBuffer().append(hardwareVersionInt3).append(hardwareVersionInt1).append(hardwareVersionInt2).toString();

        int intSoftVersion = Integer.parseInt(mSoftVersionInteger);
        // On the first reply, when connected and the version integer is not 132, the MTU is
        // requested and both callbacks fire 300 ms later; otherwise they fire at once.
        // openFirstCMD is cleared either way, so later replies report immediately.
        if (intSoftVersion != 132 && BlePenManager.getInstance().isConnected(mBleDevice) && openFirstCMD) {
            BlePenManager.getInstance().setMtu(mBleDevice);
            mHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBlePenStreamCallback.onVersionAndserialNumber(mHardVersion, mSoftVersion, mPenSyncNum);
                    mBlePenStreamCallback.onRemainBatteryAndMemory(batteryNum, memoryNum, offLineDataLength);
                }
            }, 300);
            openFirstCMD = false;
        } else {
            mBlePenStreamCallback.onVersionAndserialNumber(mHardVersion, mSoftVersion, mPenSyncNum);
            mBlePenStreamCallback.onRemainBatteryAndMemory(batteryNum, memoryNum, offLineDataLength);
            BleLog.d("handPenInfoData: batteryNum-->" + batteryNum + "   memoryNum" + memoryNum + "    offLineDataLength" + offLineDataLength);
            openFirstCMD = false;
        }
    }


    /**
     *  以下是坐标数据运算模块
     */
    private void handleCoordDataV1(byte[] data) {

        // The whole parse runs under the instance lock.
        synchronized (this) {
            if (simpleDateFormat == null) {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
            }
            int dataLength = data.length;
            int payloadLength = data[2];
            if (dataLength < payloadLength + 4) {
                BleLog.d("ignore handleCoordDataV1 payloadDataLength<payloadLength+4");
                return;
            }
            // The top 5 bits of byte 3 are the packet number, 0 to 31; its low 3 bits are also the
            // first record's type because parsing starts at index 3. 0x2C gives packet 5 and type
            // 4.
            int packageNum = (data[3] & 0xFF) >> 3;

            // A gap is only logged, as V1 keeps no loss list; an exact repeat is skipped here,
            // though handleBLEData still acknowledges it.
            if ((mPackageNum + 1) % 32 != packageNum) {
                BleLog.d("ignore handleCoordDataV1 lastPackageNum -->" + mPackageNum + "   currentPackageNum-->" + packageNum);
            }
            if (mPackageNum == packageNum) {
                BleLog.d("ignore handleCoordDataV1 mPackageNum == packageNum  重复询问" + packageNum);
                return;
            }
            mPackageNum = packageNum;
            int position = 3;
            while (position < payloadLength) {
                int currentAddress = (position++);
                // Each record counts 8 bytes toward the offline total; with a total of 16 the
                // first two records are offline and the third, at 24, clears the total.
                if (offLineDataAllSize > 0 && !hoverMode) {
                    offLineDateCurrentSize += 8;
                    BleLog.d("handleCoordDataV1: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                    isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                    if (!isOfflineData) {
                        offLineDataAllSize = 0;
                    }

                }
                // The record type is the low 3 bits of its first byte; type 0 reaches default,
                // which stops parsing this packet. Java matches cases by value, so default sitting
                // mid-switch changes nothing.
                int firstByte = data[currentAddress] & 0x07;
                switch (firstByte) {
                    case 0x01:
                        // 笔触落下
                        strokeNum = data[position++] & 0xff;
                        // After the stroke number, four bytes with the least significant first
                        // give seconds since BASE_TIME_LONG, converted to epoch milliseconds.
                        long byte004 = data[position++] & 0xff;
                        long byte005 = (data[position++] & 0xff) << 8;
                        long byte006 = (data[position++] & 0xff) << 16;
                        long byte007 = (data[position++] & 0xff) << 24;
                        timeLong = (byte004 + byte005 + byte006 + byte007) * 1000;
                        try {
                            timeLong += simpleDateFormat.parse(BASE_TIME_LONG).getTime();
                            String formatTime = simpleDateFormat.format(new Date(timeLong));
                            BleLog.d("handleCoordDataV1: penDown strokeNum--->" + strokeNum + "    formatTime" + formatTime);
                        } catch (ParseException e) {
                            e.printStackTrace();

                        }
                        isPenDown = true;
                        CoordinateInfo penDownCoordinateInfo = new CoordinateInfo(-26, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(penDownCoordinateInfo);
                        break;
                    case 0x02:
                        CoordinateInfo penStopcoordinateInfo = new CoordinateInfo(-24, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(penStopcoordinateInfo);
                        // Skips the record's two remaining bytes.
                        position += 2;
                        break;
                    case 0x05:
                        //解码错误的点
                        int errorCode = (data[position++] & 0x3f);
                        // The frame number is the low 6 bits; 0 counts as following 63, any other
                        // value must be one more than the previous.
                        if (errorCode == 0x00) {
                            consequent = (mFrameNum == 63);
                        } else {
                            consequent = (errorCode == mFrameNum + 1);
                        }
                        mFrameNum = errorCode;
                        ++errorCount;
                        String errorMsg = "";
                        int errorState = data[position++];
                        switch (errorState) {
                            case 0x01:
                                errorMsg = "解码失败(0)";
                                break;
                            case 0x02:
                                errorMsg = "解码错误(非0)";
                                break;
                            case 0x05:
                                errorMsg = "非点阵纸";
                                break;
                        }
                        CoordinateInfo errorCoordinateInfo = new CoordinateInfo(-24, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(errorCoordinateInfo);

                        // The last byte is elapsed time in 4 ms units; 25 advances timeLong by 100
                        // ms.
                        long elapsedTime = (data[position++] & 0xff);
                        timeLong += (elapsedTime * 4);
                        String formatTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV1   errorMsg=" + errorMsg + "   frameNum: ==" + errorCode + "    strokeNum===" + strokeNum + " formatTime" + formatTime);
                        break;
                    default:
                        // 未知类型，停止解析本包
                        return;
                    case 0x03:
                        //应用页地址
                        byte pagebyte001 = data[position++];
                        byte pagebyte002 = data[position++];
                        byte pagebyte003 = data[position++];
                        byte pagebyte004 = data[position++];
                        byte pagebyte005 = data[position++];
                        byte pagebyte006 = data[position++];
                        byte pagebyte007 = data[position++];
                        pageAddres = String.format("%s.%s.%s.%s",
                                String.valueOf(((pagebyte007 & 0x0F) << 8) + ((pagebyte006 & 0xff))),
                                String.valueOf(((pagebyte005 & 0x0F) << 8) + ((pagebyte004 & 0xff))),
                                String.valueOf(((pagebyte002 & 0xF0) >> 4) + ((pagebyte003 & 0xff) << 4)),
                                String.valueOf(((pagebyte001 & 0xff)) + ((pagebyte002 & 0x0F) << 8)));
                        BleLog.d("handleCoordDataV1   应用页地址 pageAddres==" + pageAddres);
                        break;
                    case 0x04:
                        // The byte after the type holds the frame number in its low 6 bits and the
                        // low 2 pressure bits in its top 2, so it is read twice.
                        int testFrameNum = data[currentAddress + 1] & 0x3f;
                        if (testFrameNum == 0x00) {
                            consequent = (mFrameNum == 63);
                        } else {
                            consequent = (testFrameNum == mFrameNum + 1);
                        }

                        mFrameNum = testFrameNum;
                        ++rightCount;

                        int kPressure = (data[position++] & 0xc0) >> 6;
                        // Pressure is 10 bits: the next byte shifted left by 2 plus those two
                        // bits, so 0x40 then 0x05 gives 1 + 20 = 21.
                        int forceNum = (kPressure + ((data[position++] & 0xff) << 2));
                        long tempTime = data[position++] & 0xff;
                        long timeValue = tempTime * 4;

                        byte x0 = data[position++];
                        byte x1 = data[position++];
                        byte y0 = data[position++];
                        byte y1 = data[position++];

                        // Coordinates arrive low byte first; putting x1 before x0 lets the
                        // big-endian getShort read x1*256+x0, so x0=0x10 and x1=0x02 give 528. The
                        // whole point record is 8 bytes, matching the offline step.
                        ByteBuffer buffer = ByteBuffer.allocate(8);
                        buffer.put(x1);
                        buffer.put(x0);
                        buffer.put(y1);
                        buffer.put(y0);
                        //获取x坐标点
                        int x = buffer.getShort(0) & 0xffff;
                        //获取y坐标点
                        int y = buffer.getShort(2) & 0xffff;
                        timeLong += timeValue;
                        String formatPositionTime = simpleDateFormat.format(new Date(timeLong));
                        BleLog.d("handleCoordDataV1   x=" + x + "   y=" + y + "   frameNum: ==" + testFrameNum + "    strokeNum===" + strokeNum + "   forceNum===" + forceNum + " formatTime" + formatPositionTime);

                        int state;
                        // Points while hovering or after a pen-down get -114; the first point
                        // without a pen-down gets the pen-down state -26 and marks the pen down.
                        if (isPenDown || hoverMode) {
                            state = -114;
                        } else {
                            // 否则点为下笔
                            state = -26;
                            isPenDown = true;
                        }
                        CoordinateInfo penMoveCoordinateInfo = new CoordinateInfo(state, pageAddres, x, y, forceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(penMoveCoordinateInfo);
                        break;
                    case 0x06:
                        // Skips the record's three remaining bytes.
                        position += 3;
                        break;
                    case 0x07:
                        // 笔触提起
                        CoordinateInfo PenUpcoordinateInfo = new CoordinateInfo(-25, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        // The pen-up is reported with the old page address before the record's
                        // seven page bytes replace it.
                        mBlePenStreamCallback.onCoordDraw(PenUpcoordinateInfo);
                        isPenDown = false;

                        byte pageUpbyte001 = data[position++];
                        byte pageUpbyte002 = data[position++];
                        byte pageUpbyte003 = data[position++];
                        byte pageUpybyte004 = data[position++];
                        byte pageUpybyte005 = data[position++];
                        byte pageUpybyte006 = data[position++];
                        byte pageUpybyte007 = data[position++];
                        pageAddres = String.format("%s.%s.%s.%s",
                                String.valueOf(((pageUpybyte007 & 0x0F) << 8) + ((pageUpybyte006 & 0xff))),
                                String.valueOf(((pageUpybyte005 & 0x0F) << 8) + ((pageUpybyte004 & 0xff))),
                                String.valueOf(((pageUpbyte002 & 0xF0) >> 4) + ((pageUpbyte003 & 0xff) << 4)),
                                String.valueOf(((pageUpbyte001 & 0xff)) + ((pageUpbyte002 & 0x0F) << 8)));
                        BleLog.d("handleCoordDataV1   penUp 应用页地址pageAddres==" + pageAddres);
                        break;
                }
            }
        }
    }

    /**
     * 新的获取点方法
     */
    private synchronized void handleCoordDataV2(byte[] data) {
        BleLog.d("handleCoordDataV2: " + HexUtil.formatHexString(data,true));

        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINA);
        }
        int dataLength = data.length;
        // Unlike V1, the payload length is read unsigned.
        int payloadLength = (data[2] & 0XFF);
        if (dataLength < payloadLength + 4) {
            BleLog.d("ignore handleCoordDataV2 payloadDataLength<payloadLength+4");
            return;
        }
        int packageNum = (data[3] & 0xFF) >> 3;

        // A repeated packet is not parsed again, but a 0xDF repeat is acknowledged again.
        if (mPackageNum == packageNum) {
            BleLog.d("ignore handleCoordDataV2 mPackageNum == packageNum  重复询问" + packageNum);
            if ((data[1] & 0XFF) == 223) {
                handleResponseData();
            }
            return;
        } else if (mPackageNum == -1) {
            if (packageNum == 0) {
                mPackageNum = 31;
            } else {
                mPackageNum = (packageNum - 1) % 32;
            }
        }

        // startNumber is the next expected number; when it exceeds packageNum by more than 16 the
        // counter wrapped, so 32 is added. Last 30 and packet 2 give start 31, end 34 and losses
        // 31, 0 and 1.
        int startNumber = (mPackageNum + 1) % 32;
        int endNumber = startNumber > packageNum + 16 ? packageNum + 32 : packageNum;

        // Hover mode, an older packet (start greater than end, as with last 10 and packet 6) and a
        // jump of more than 16 all leave mPackageNum and the loss list unchanged here.
        if (hoverMode) {
            // 悬浮模式不处理丢包
        } else if (startNumber > endNumber) {
            // 乱序处理
        } else if ((packageNum > startNumber + 16)) {
            // 包差异处理

        } else {
            // Each skipped number from start up to end is added once; last 4 and packet 7 add 5
            // and 6.
            if (startNumber != packageNum) {
                for (int i = startNumber; i < endNumber; i++) {
                    int lostNum = i % 32;
                    if (!concurrentLostNumLinkedQueue.contains(lostNum)) {
                        concurrentLostNumLinkedQueue.add(lostNum);
                        Log.d(TAG, "handleCoordDataV2: lost add" + lostNum);
                        for (Integer num : concurrentLostNumLinkedQueue) {
                            Log.d(TAG, "handleCoordDataV2: lost list " + num);
                        }

                    }
                }
            }
            mPackageNum = packageNum;
        }
        if ((data[1] & 0XFF) == 223) {
            // For a forward 0xDF packet that is not itself a pending loss, the last number is set
            // to it even in hover mode, then the acknowledgement is queued.
            if (startNumber <= endNumber && !concurrentLostNumLinkedQueue.contains(packageNum)) {
                // 补发的旧包（乱序）不让包号回退
                mPackageNum = packageNum;
            }
            handleResponseData();
        }

        // With no pending losses the packet is parsed at once and the next analysis number follows
        // it.
        if (concurrentLostNumLinkedQueue.isEmpty()) {
            // 如果concurrentLostNumLinkedQueue为空 证明没有丢包
            handleCoordDataV2Analyze(data);
            mExpertAnalyzeNum = (packageNum + 1) % 32;
        } else if (packageNum == mExpertAnalyzeNum) {
            // 当前包就是需要的包
            Log.d(TAG, "handleCoordDataV2: packageNum-->"+ packageNum + "      mExpertAnalyzeNum-->" + mExpertAnalyzeNum);
            // The awaited packet is parsed and removed from the loss list before buffered packets
            // are checked.
            handleCoordDataV2Analyze(data);
            if (concurrentLostNumLinkedQueue.contains(packageNum)){
                concurrentLostNumLinkedQueue.remove(packageNum);
                Log.d(TAG, "handleCoordDataV2:   lost list remove  mExpertAnalyzeNum-->" + mExpertAnalyzeNum);
            }
            mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32;
            // 继续解析已缓存的后续包
            byte[] takeDeque = concurrentDataLinkedQueue.peek();
            if (takeDeque != null) {
                int currentNumber = (takeDeque[3] & 0XFF) >> 3;
                while (mExpertAnalyzeNum == currentNumber) {
                    handleCoordDataV2Analyze(takeDeque);
                    concurrentDataLinkedQueue.poll();
                    Log.d(TAG, "handleCoordDataV2: concurrentLostNumLinkedQueue.poll() mExpertAnalyzeNum:" + mExpertAnalyzeNum );
                    mExpertAnalyzeNum = (mExpertAnalyzeNum + 1) % 32;
                    takeDeque = concurrentDataLinkedQueue.peek();
                    if (takeDeque != null){
                        currentNumber = (takeDeque[3] & 0XFF) >> 3;
                    }else {
                        break;
                    }
                }
            }

        } else {
            // A packet arriving while an earlier one is missing waits here in arrival order.
            concurrentDataLinkedQueue.offer(data);
            Log.d(TAG, "handleCoordDataV2: concurrentDataLinkedQueue.offer 存储  " + mPackageNum );
        }
    }


    /**
     * 解析函数
     */
    private void handleCoordDataV2Analyze(byte[] data) {
        synchronized (this) {
            int payloadLength = (data[2] & 0XFF);
            Log.d(TAG, "handleCoordDataV2:mPackageNum--->" + mPackageNum );
            // Records start at index 3, whose high 5 bits hold the packet number, so the first
            // record's count bits are not a count.
            int position = 3;
            while (position < payloadLength) {
                int currentAddress = (position++);
                if (offLineDataAllSize > 0 && !hoverMode) {
                    offLineDateCurrentSize += 8;
                    BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                    isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                    if (!isOfflineData) {
                        offLineDataAllSize = 0;
                    }

                }

                // The type is the low 3 bits; types 4, 5 and 6 use the high 5 bits as a repeat
                // count.
                int specInfo = data[currentAddress] & 0x07;
                switch (specInfo) {
                    case 0x01:
                        // 笔触落下
                        BleLog.d("handleCoordDataV2 size01 penDown:----->");
                        strokeNum = data[position++] & 0xff;
                        // V2 pen-down records also carry the frame number and a sub-second byte in
                        // 4 ms units: 100 s and 25 give the base plus 100,100 ms.
                        mFrameNum = data[position++] & 0xff;
                        int timeSubSSSS = data[position++] & 0xff;
                        long byte004 = data[position++] & 0xff;
                        long byte005 = (data[position++] & 0xff) << 8;
                        long byte006 = (data[position++] & 0xff) << 16;
                        long byte007 = (data[position++] & 0xff) << 24;
                        timeLong = (byte004 + byte005 + byte006 + byte007) * 1000 + (timeSubSSSS * 4);
                        try {
                            long base = simpleDateFormat.parse(BASE_TIME_LONG).getTime();
                            BleLog.d("handleCoordDataV2: baseTime--->" + base + "   解析timeLong" + timeLong);
                            timeLong += base;
                            String formatTime = simpleDateFormat.format(new Date(timeLong));
                            BleLog.d("handleCoordDataV2: strokeNum--->" + strokeNum + "    formatTime" + formatTime);
                        } catch (ParseException e) {
                            e.printStackTrace();

                        }
                        isPenDown = true;
                        CoordinateInfo penDownCoordinateInfo = new CoordinateInfo(-26, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(penDownCoordinateInfo);
                        break;


                    case 0x02:
                        // 系列编码
                        BleLog.d("handleCoordDataV2 size02 系列编码:");
                        // Repeats the last position and pressure, then skips the record's two
                        // remaining bytes.
                        CoordinateInfo coordinateInfo = new CoordinateInfo(-24, pageAddres, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(coordinateInfo);
                        position += 2;

                        break;
                    case 0x03:
                        // 应用页地址
                        BleLog.d("handleCoordDataV2 size03 应用页地址:");
                        byte pagebyte001 = data[position++];
                        byte pagebyte002 = data[position++];
                        byte pagebyte003 = data[position++];
                        byte pagebyte004 = data[position++];
                        byte pagebyte005 = data[position++];
                        byte pagebyte006 = data[position++];
                        byte pagebyte007 = data[position++];
                        pageAddres = String.format("%s.%s.%s.%s",
                                String.valueOf(((pagebyte007 & 0x0F) << 8) + ((pagebyte006 & 0xff))),
                                String.valueOf(((pagebyte005 & 0x0F) << 8) + ((pagebyte004 & 0xff))),
                                String.valueOf(((pagebyte002 & 0xF0) >> 4) + ((pagebyte003 & 0xff) << 4)),
                                String.valueOf(((pagebyte001 & 0xff)) + ((pagebyte002 & 0x0F) << 8)));
                        BleLog.d("handleCoordDataV2   pageAddres==" + pageAddres);
                        break;
                    case 0x04:
                        // 页内绝对地址，高5位为连续次数
                        int addressTimes = (data[currentAddress] >> 3) & 0x1F;
                        // The first record's high bits are the packet number, so it is forced to a
                        // single point.
                        if (currentAddress == 3){
                            addressTimes = 1;
                        }
                        // Type byte 0x1C is type 4 with 3 points of 6 bytes each: 2 for pressure
                        // and time, 4 for x and y. The loop already counted the first point, so
                        // only later ones add 8 to the offline count.
                        for (int t = 0; t < addressTimes; t++) {
                            BleLog.d("handleCoordDataV2 size04 页内绝对地址次数:" + t);
                            if (t != 0) {
                                if (offLineDataAllSize > 0 && !hoverMode) {
                                    offLineDateCurrentSize += 8;
                                    BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                                    isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                                    if (!isOfflineData) {
                                        offLineDataAllSize = 0;
                                    }

                                }
                            }

                            // 压感低8位，下一字节低2位为压感高2位、高6位为渡越时间(4ms)
                            int forceNumLow = (data[position++]) & 0xFF;
                            int forceNumHigh = (data[position++]);
                            // Bytes 0x20 then 0x29 give pressure 32 + 256 = 288, and 0x29 >> 2 is
                            // 10, so 40 ms.
                            mForceNum = (forceNumLow + ((forceNumHigh & 0x03) << 8));

                            int dataTime = forceNumHigh >> 2 & 0x3f;
                            long timeValue = dataTime * 4;

                            byte x0 = data[position++];
                            byte x1 = data[position++];
                            byte y0 = data[position++];
                            byte y1 = data[position++];

                            // Same low-byte-first decode as V1; mX and mY keep the result for
                            // later relative and 0x02 records.
                            ByteBuffer buffer = ByteBuffer.allocate(8);
                            buffer.put(x1);
                            buffer.put(x0);
                            buffer.put(y1);
                            buffer.put(y0);
                            //获取x坐标点
                            mX = buffer.getShort(0) & 0xffff;
                            //获取y坐标点
                            mY = buffer.getShort(2) & 0xffff;
                            timeLong += timeValue;
                            String formatPositionTime = simpleDateFormat.format(new Date(timeLong));
                            BleLog.d("handleCoordDataV2   x=" + mX + "   y=" + mY + "    strokeNum===" + strokeNum + "   mForceNum===" + mForceNum + " formatTime" + formatPositionTime);


                            int state;
                            if (isPenDown || hoverMode) {
                                state = -114;
                            } else {
                                // 否则点为下笔
                                state = -26;
                                isPenDown = true;
                            }
                            CoordinateInfo penMoveCoordinateInfo = new CoordinateInfo(state, pageAddres, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                            mBlePenStreamCallback.onCoordDraw(penMoveCoordinateInfo);
                        }
                        break;
                    case 0x05:
                        // 解码出错，高5位为连续次数
                        int addressTimes05 = (data[currentAddress] >> 3) & 0x1F;
                        if (currentAddress == 3){
                            addressTimes05 = 1;
                        }
                        // Each error entry is two bytes, an error kind and elapsed 4 ms units;
                        // errors advance the time but report no point.
                        for (int t = 0; t < addressTimes05; t++) {
                            BleLog.d("handleCoordDataV2 size05 解码失败次数:" + t);
                            if (t != 0) {
                                if (offLineDataAllSize > 0 && !hoverMode) {
                                    offLineDateCurrentSize += 8;
                                    BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                                    isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                                    if (!isOfflineData) {
                                        offLineDataAllSize = 0;
                                    }

                                }
                            }
                            String errorMsg = "";
                            int byte0 = data[position++];
                            switch (byte0) {
                                case 0x01:
                                    errorMsg = "解码失败(0)";
                                    break;
                                case 0x02:
                                    errorMsg = "解码错误(非0)";
                                    break;
                                case 0x05:
                                    errorMsg = "非点阵纸";
                                    break;
                            }
                            long elapsedTime = (data[position++] & 0xff);
                            timeLong += (elapsedTime * 4);
                            String formatTime = simpleDateFormat.format(new Date(timeLong));
                            BleLog.d("handleCoordDataV2   errorMsg=" + errorMsg + "    strokeNum===" + strokeNum + " formatTime" + formatTime);
                        }

                        break;
                    case 0x06:
                        // 页内相对偏移地址，高5位为连续次数
                        int addressTimes06 = (data[currentAddress] >> 3) & 0x1F;
                        if (currentAddress == 3){
                            addressTimes06 = 1;
                        }
                        for (int t = 0; t < addressTimes06; t++) {
                            BleLog.d("handleCoordDataV2 size06 页内相对偏移地址:" + t);
                            if (t != 0) {
                                if (offLineDataAllSize > 0 && !hoverMode) {
                                    offLineDateCurrentSize += 8;
                                    BleLog.d("handleCoordDataV2 size: offLineDateCurrentSize" + offLineDateCurrentSize + "         offLineDataAllSize" + offLineDataAllSize);
                                    isOfflineData = offLineDateCurrentSize <= offLineDataAllSize;
                                    if (!isOfflineData) {
                                        offLineDataAllSize = 0;
                                    }

                                }
                            }
                            int forceNumLow = (data[position++]) & 0xFF;
                            int forceNumHigh = (data[position++]);
                            mForceNum = (forceNumLow + ((forceNumHigh & 0x03) << 8));


                            int dataTime = forceNumHigh >> 2 & 0x3f;
                            long timeValue = dataTime * 4;


                            timeLong += timeValue;
                            String formatPositionTime = simpleDateFormat.format(new Date(timeLong));

                            // Offsets are signed bytes added to the last position, so 0xFE moves x
                            // by -2; each relative point is 4 bytes.
                            byte x0 = data[position++];
                            byte y0 = data[position++];
                            mX += x0;
                            mY += y0;
                            BleLog.d("handleCoordDataV2   x=" + mX + "   y=" + mY + "    strokeNum===" + strokeNum + "   mForceNum===" + mForceNum + " formatTime" + formatPositionTime);


                            int state;
                            if (isPenDown || hoverMode) {
                                state = -114;
                            } else {
                                // 否则点为下笔
                                state = -26;
                                isPenDown = true;
                            }
                            CoordinateInfo penMoveCoordinateInfo = new CoordinateInfo(state, pageAddres, mX, mY, mForceNum, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                            mBlePenStreamCallback.onCoordDraw(penMoveCoordinateInfo);
                        }
                        break;
                    case 0x07:
                        // 笔触提起
                        BleLog.d("handleCoordDataV2 size07 penUp:----->");
                        // Pen-up reports zeros; then five bytes follow: a 16-bit frame count with
                        // the low byte first and three counters that are only logged.
                        CoordinateInfo penStopcoordinateInfo = new CoordinateInfo(-25, pageAddres, 0, 0, 0, strokeNum, timeLong, isOfflineData, offLineDataAllSize, offLineDateCurrentSize);
                        mBlePenStreamCallback.onCoordDraw(penStopcoordinateInfo);

                        isPenDown = false;
                        byte ff02_01 = data[position++];
                        byte ff02_02 = data[position++];
                        byte failureCount = data[position++];
                        byte errorCount = data[position++];
                        byte notPageCount = data[position++];

                        int currentFrameNum = (ff02_01 & 0xFF) + ((ff02_02 & 0xFF) << 8);
                        // The frame number advances by the count and wraps at 256: 250 plus 10
                        // gives 4.
                        mFrameNum = (mFrameNum + currentFrameNum) & 0xFF;
                        Log.d(TAG, "handleCoordDataV2:  frameCount:" + currentFrameNum +
                                "    mFrameNum:" + (mFrameNum ) +
                                "  failureCount" + (failureCount & 0xFF) +
                                "   errorCount" + (errorCount & 0xFF) +
                                "   notPageCount" + (notPageCount & 0xFF)
                        );
                        break;
                    default:

                        // An unknown record type ends parsing of this packet.
                        Log.d(TAG, "handleCoordDataV2 default error:" + HexUtil.formatHexString(data, true));
                        return;
                }
            }
        }
    }
}
