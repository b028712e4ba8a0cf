/*
 * Connects a digital pen driver to the Cocos2d-x side of the app. Static entry points post
 * numbered messages to a Handler, which lazily creates one DigitalPenImp and passes each request
 * to the current DigitalPen. Driver callbacks come back through a delegate that turns each event
 * into a JSON object with a numeric "code" field and sends its UTF-8 bytes through
 * Cocos2dxHelper.SendJavaReturnBuf. setApplicationContext must run before the init message is
 * handled, because init gives that context to the pen. Until init has been handled, every other
 * request returns early and does nothing.
 */
package com.lj.ljshell.digitalpen;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lj.ljshell.digitalpen.tstudent.TStudentDigitalPen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class DigitalPenApi {
    /**
     * Created when the handler processes its first message and never reset here. It is read or
     * written only inside handleMessage.
     */
    private static DigitalPenImp sDigitalPen;

    /**
     * Holds the current pen driver and the devices found by scanning. Its request methods are
     * called only from handleMessage, so they run on the handler's thread.
     */
    static class DigitalPenImp {
        private String TAG = DigitalPenImp.class.getName();

        /**
         * Replaces any existing pen. The old one is stopped first (scan ended, then disconnected)
         * so it does not keep running next to the new TStudentDigitalPen. The src bytes go to the
         * driver unchanged, and the outcome arrives later through onInit as code 13. mMapDevice is
         * not cleared, so devices from earlier scans can still be connected.
         */
        void init(int penType, byte[] src) {
            if (null != mDigitalPen) {
                stop();
            }
            mDigitalPen = new TStudentDigitalPen();
            mDigitalPen.init(mApplicationContext, src, mDelegate);
        }

        void start() {

        }

        /**
         * Ends the scan before disconnecting. mDigitalPen is kept, so later requests still reach
         * the same pen object.
         */
        void stop() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.endScan();
            mDigitalPen.disconnect();
        }

        /**
         * Failures come back through onScan, and found devices through onScanDevice.
         */
        void beginScan() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.startScan();
        }

        void endScan() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.endScan();
        }

        /**
         * Only addresses already reported by onScanDevice can be connected, because the DeviceInfo
         * is looked up by MAC in mMapDevice. An address never seen in a scan is ignored silently,
         * with no error message sent back.
         */
        void connect(String address) {
            if (null == mDigitalPen) {
                return;
            }
            final DigitalPen.DeviceInfo deviceInfo = mMapDevice.get(address);
            if (null == deviceInfo) {
                return;
            }
            mDigitalPen.connect(deviceInfo);
        }

        void disconnect(String address) {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.disconnect();
        }

        /**
         * Fetching pen data is done by opening the pen. A failed open is reported through onOpen
         * as an error message.
         */
        void getPenData() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.open();
        }

        void clearMemory() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.clearMemory();
        }

        /**
         * Returns nothing itself. The delegate's onMemory is the path that reports a fill
         * percentage, as code 11.
         */
        void getMemoryFillLevel() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.getMemoryFillLevel();
        }

        /**
         * Returns nothing itself. The delegate's onBattery is the path that reports a capacity
         * percentage, as code 10.
         */
        void getBatteryCapacity() {
            if (null == mDigitalPen) {
                return;
            }
            mDigitalPen.getBatteryCapacity();
        }

        private DigitalPen mDigitalPen = null;

        /**
         * Devices are keyed by MAC address, and a repeated MAC overwrites the older entry. Entries
         * are only ever added, so the map grows across scans.
         */
        private Map<String, DigitalPen.DeviceInfo> mMapDevice = new HashMap<String, DigitalPen.DeviceInfo>();

        /**
         * Passed to the driver in init. Each reporting callback builds a JSON object with a
         * numeric "code" and sends it through sendJson. Any exception is logged and swallowed, so
         * that event is simply lost.
         */
        private DigitalPen.DigitalPenDelegate mDelegate = new DigitalPen.DigitalPenDelegate() {
            @Override
            public void onInit(int code) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 13);
                    object.put("result", code);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onScan(int errorCode) {
                // A successful scan produces no message. Only a failure is reported, as error code
                // 6.
                if (DigitalPen.ERROR_OK != errorCode) {
                    sendError(errorCode, 0);
                }
            }

            @Override
            public void onScanDevice(List<DigitalPen.DeviceInfo> list) {
                try {
                    // Merges the new batch into the map before reporting, so the list sent covers
                    // every device seen so far, not just this batch. For example, scans that find
                    // A and then B report [A] and then [A, B], in HashMap iteration order.
                    for (DigitalPen.DeviceInfo deviceInfo : list) {
                        mMapDevice.put(deviceInfo.mDeviceMac, deviceInfo);
                    }
                    JSONObject object = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    for (Map.Entry<String, DigitalPen.DeviceInfo> entry : mMapDevice.entrySet()) {
                        JSONObject item = toJson(entry.getValue());
                        jsonArray.put(item);
                    }
                    object.put("code", 12);
                    object.put("devices", jsonArray);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onConnect(int errorCode, DigitalPen.DeviceInfo deviceInfo) {
                // On success, code 0 carries the device time and its MAC under "penserial". A
                // failure sends only the error message.
                if (DigitalPen.ERROR_OK != errorCode) {
                    sendError(errorCode, 0);
                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("code", 0);
                        object.put("time", deviceInfo.mDeviceTime);
                        object.put("penserial", deviceInfo.mDeviceMac);
                        sendJson(object);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onDisconnect(int errorCode, DigitalPen.DeviceInfo deviceInfo) {
                // Mirrors onConnect: code 1 on success, error code 6 otherwise.
                if (DigitalPen.ERROR_OK != errorCode) {
                    sendError(errorCode, 0);
                } else {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("code", 1);
                        object.put("time", deviceInfo.mDeviceTime);
                        object.put("penserial", deviceInfo.mDeviceMac);
                        sendJson(object);
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }

            @Override
            public void onOpen(int errorCode) {
                if (DigitalPen.ERROR_OK != errorCode) {
                    sendError(errorCode, 0);
                }
            }

            @Override
            public void onPenInfo(DigitalPen.PenInfo penInfo) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 9);
                    object.put("time", penInfo.mTime);
                    object.put("penserial", penInfo.mSerial);
                    object.put("pname", penInfo.mName);
                    object.put("btadd", penInfo.mMac);
                    object.put("sw", penInfo.mSoftVersion);
                    object.put("hw", penInfo.mHardVersion);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onData(DigitalPen.PenData penData) {
                // States other than up, move and down are dropped without any message.
                if (DigitalPen.PEN_STATE_UP == penData.mState) {
                    onDataUp(penData);
                } else if (DigitalPen.PEN_STATE_MOVE == penData.mState) {
                    onDataMove(penData);
                } else if (DigitalPen.PEN_STATE_DOWN == penData.mState) {
                    onDataDown(penData);
                }
            }

            @Override
            public void onMemory(DigitalPen.MemoryData memoryData) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 11);
                    object.put("time", memoryData.mTime);
                    object.put("penserial", memoryData.mPenSerial);
                    object.put("filllvl", memoryData.mPercent);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onBattery(DigitalPen.BatteryData batteryData) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 10);
                    object.put("time", batteryData.mTime);
                    object.put("penserial", batteryData.mPenSerial);
                    object.put("capacity", batteryData.mPercent);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onWarning(DigitalPen.WarningData warningData) {
                // Only battery warnings are forwarded. Any other warning is dropped.
                if (!warningData.mWarningBattery) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 8);
                    object.put("time", warningData.mTime);
                    object.put("penserial", warningData.mPenSerial);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // A pen lift (code 4) carries only the timestamp, with no pen serial or coordinates.
            private void onDataUp(DigitalPen.PenData penData) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 4);
                    object.put("time", penData.mTimeLong);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Only move events (code 3) carry the page address, x, y and force, together with the
            // pen serial.
            private void onDataMove(DigitalPen.PenData penData) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 3);
                    object.put("time", penData.mTimeLong);
                    object.put("penserial", penData.mPenSerial);
                    object.put("pageserial", penData.mPageAddress);
                    object.put("x", penData.mCoordX);
                    object.put("y", penData.mCoordY);
                    object.put("force", penData.mCoordForce);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // A pen press (code 5) carries only the timestamp, like a pen lift.
            private void onDataDown(DigitalPen.PenData penData) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 5);
                    object.put("time", penData.mTimeLong);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // fromApi is 0 in every call made here, so "from" is always 0 in errors from this
            // delegate.
            private void sendError(int reason, int fromApi) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("code", 6);
                    object.put("reason", reason);
                    object.put("from", fromApi);
                    sendJson(object);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Logs and returns null if building the object throws.
            private JSONObject toJson(DigitalPen.DeviceInfo deviceInfo) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("name", deviceInfo.mDeviceName);
                    object.put("mac", deviceInfo.mDeviceMac);
                    return object;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                return null;
            }

            // Serializes the object to UTF-8 bytes and passes them, with their length, to the
            // Cocos2d-x helper under the fixed first argument 9000. Any exception is only logged,
            // so that event never reaches the other side.
            private void sendJson(JSONObject object) {
                try {
                    byte[] buf = object.toString().getBytes("UTF8");
                    Cocos2dxHelper.SendJavaReturnBuf(9000, 0, 0, 0, buf.length, buf);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
    }

    /**
     * Message codes for handleMessage. Each public static method posts exactly one of them.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_BEGINSCAN = 3;
    private static final int MSG_ENDSCAN = 4;
    private static final int MSG_CONNECT = 5;
    private static final int MSG_DISCONNECT = 6;
    private static final int MSG_GETPENDATA = 7;
    private static final int MSG_CLEARMEMORY = 8;
    private static final int MSG_GETMEMORYFILLLEVEL = 9;
    private static final int MSG_GETBATTERYCAPACITY = 10;


    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * initializes this class. Every request therefore runs on that thread, one at a time in
     * posting order, and callers never wait for the pen.
     */
    private static Handler sHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Creates the wrapper on the first message, whatever its type, so the device map and
            // delegate exist before any request runs.
            if (null == sDigitalPen) {
                sDigitalPen = new DigitalPenImp();
            }
            switch (msg.what) {
                case MSG_INIT:
                    // arg1 carries the pen type and obj the raw init bytes, both set by the static
                    // init.
                    sDigitalPen.init(msg.arg1, (byte[])msg.obj);
                    break;
                case MSG_START:
                    sDigitalPen.start();
                    break;
                case MSG_STOP:
                    sDigitalPen.stop();
                    break;
                case MSG_BEGINSCAN:
                    sDigitalPen.beginScan();
                    break;
                case MSG_ENDSCAN:
                    sDigitalPen.endScan();
                    break;
                case MSG_CONNECT:
                    // obj holds the address string set by the static connect.
                    sDigitalPen.connect((String)msg.obj);
                    break;
                case MSG_DISCONNECT:
                    sDigitalPen.disconnect((String)msg.obj);
                    break;
                case MSG_GETPENDATA:
                    sDigitalPen.getPenData();
                    break;
                case MSG_CLEARMEMORY:
                    sDigitalPen.clearMemory();
                    break;
                case MSG_GETMEMORYFILLLEVEL:
                    sDigitalPen.getMemoryFillLevel();
                    break;
                case MSG_GETBATTERYCAPACITY:
                    sDigitalPen.getBatteryCapacity();
                    break;
            }
        }
    };

    /**
     * Read by DigitalPenImp.init when the init message is handled, not when init() is called. If
     * it is still null at that point, null goes straight to the driver.
     */
    private static Context mApplicationContext = null;
    public static void setApplicationContext(Context context) {
        mApplicationContext = context;
    }

    /**
     * Returns at once. The result is reported later as code 13 through onInit.
     */
    public static void init(int penType, byte[] src) {
        Message msg = new Message();
        msg.what = MSG_INIT;
        msg.arg1 = penType;
        msg.obj = src;
        sHandler.sendMessage(msg);
    }

    public static void start() {
        sHandler.sendEmptyMessage(MSG_START);
    }

    public static void stop() {
        sHandler.sendEmptyMessage(MSG_STOP);
    }

    public static void beginScan() {
        sHandler.sendEmptyMessage(MSG_BEGINSCAN);
    }

    public static void endScan() {
        sHandler.sendEmptyMessage(MSG_ENDSCAN);
    }

    /**
     * The address must match a MAC from an earlier device list (code 12), or the request does
     * nothing.
     */
    public static void connect(String address) {
        Message msg = new Message();
        msg.what = MSG_CONNECT;
        msg.obj = address;
        sHandler.sendMessage(msg);
    }

    public static void disconnect(String address) {
        Message msg = new Message();
        msg.what = MSG_DISCONNECT;
        msg.obj = address;
        sHandler.sendMessage(msg);
    }

    /**
     * The address argument is not put into the message. The request acts on whichever pen init
     * created, and the same holds for the next three methods.
     */
    public static void getPenData(String address) {
        sHandler.sendEmptyMessage(MSG_GETPENDATA);
    }

    public static void clearMemory(String address) {
        sHandler.sendEmptyMessage(MSG_CLEARMEMORY);
    }

    public static void getMemoryFillLevel(String address) {
        sHandler.sendEmptyMessage(MSG_GETMEMORYFILLLEVEL);
    }

    public static void getBatteryCapacity(String address) {
        sHandler.sendEmptyMessage(MSG_GETBATTERYCAPACITY);
    }

}
