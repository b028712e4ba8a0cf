/*
 * Abstract base for digital pen drivers that moves their events onto one thread before a listener
 * sees them. Subclasses implement scanning, connecting, opening and the memory and battery
 * queries, and report outcomes by calling the protected on* methods from any thread. Each of those
 * methods wraps its arguments in a Message and sends it to mHandler: the event code goes in what,
 * the error code in arg1 and the payload in obj. handleMessage then calls the matching
 * DigitalPenDelegate method. init must store the delegate first, since events handled without one
 * are dropped.
 */
package com.lj.ljshell.digitalpen;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

/**
 * mHandler is created during field initialisation without a Looper argument. An instance must
 * therefore be constructed on a thread that has a Looper, and every delegate call runs on that
 * thread.
 */
abstract public class DigitalPen {

    /**
     * Event codes carried in Message.what. Each on* sender and the switch in handleMessage must
     * use the same value for a given event.
     */
    private final int MSG_INIT = 0;//初始化
    private final int MSG_SCAN = 1;//扫描
    private final int MSG_SCANDEVICE = 2;//获取扫描设备
    private final int MSG_CONNECT = 3;//连接
    private final int MSG_DISCONNECT = 4;//断开
    private final int MSG_OPEN = 5;//开启
    private final int MSG_DATA = 6;//坐标数据
    private final int MSG_MEMORY = 7;//内存数据
    private final int MSG_BATTERY = 8;//电池数据
    private final int MSG_PENINFO = 9;//笔信息数据
    private final int MSG_WARNING = 10;//告警信息

    /**
     * Error codes passed in arg1 to onInit, onScan, onConnect, onDisconnect and onOpen: zero means
     * success and every failure code is negative.
     */
    public static final int ERROR_OK = 0;   //正确
    //通用错误定义
    public static final int ERROR_BLUETOOTH_NOENABLE = -1;   //蓝牙未开启
    public static final int ERROR_LOCATIONPERMISSION = -2;   //未赋予Location权限
    public static final int ERROR_SDKAPI = -3;   //SDK调用错误
    public static final int ERROR_SYSTEM = -4;   //系统错误
    public static final int ERROR_INVOKE = -5;   //调用错误

    //扫描到的蓝牙设备信息
    public class DeviceInfo {
        //设备名称
        public String mDeviceName = "";
        //设备物理地址
        public String mDeviceMac = "";
        //设备的信号强度
        public int mDeviceRssi = 0;
        //当前时间：mil
        public long mDeviceTime = 0;
        //原始数据
        public Object mOriginDeiveInfo = null;
    };

    //定义笔状态：up,down,move
    public static final int PEN_STATE_UP = 0;
    public static final int PEN_STATE_DOWN = 1;
    public static final int PEN_STATE_MOVE = 2;
    /**
     * PenData and the other payload classes are non-static inner classes. A subclass can create
     * them directly, but outside code needs an enclosing instance, as in pen.new PenData().
     */
    public class PenData{
        //笔序列号
        public String mPenSerial;
        //当前页地址
        public String mPageAddress;
        //当前笔画的编号
        public int mStrokeNum;
        //笔状态类型:up,down,move
        public int mState;
        //坐标X
        public int mCoordX;
        //坐标Y
        public int mCoordY;
        //压力
        public int mCoordForce;
        //Unix时间
        public long mTimeLong;
        //是否离线数据
        public boolean mIsOFFLine;
    };

    public class MemoryData{
        //笔序列号
        public String mPenSerial;
        //内存占用百分比
        public int mPercent;
        //时间(Unix时间) = mil
        public long mTime;
    }

    public class BatteryData{
        //笔序列号
        public String mPenSerial;
        //电池容量
        public int mPercent;
        //时间(Unix时间) = mil
        public long mTime;
    }

    public class PenInfo{
        //笔序列号
        public String mSerial;
        //蓝牙Mac
        public String mMac;
        //笔设备名称
        public String mName;
        //硬件版本
        public String mHardVersion;
        //软件版本
        public String mSoftVersion;
        //时间(Unix时间) = mil
        public long mTime;
    }

    /**
     * Both flags start false, so a sender sets only the warnings that apply.
     */
    public class WarningData {
        //笔序列号
        public String mPenSerial;
        //时间(Unix时间) = mil
        public long mTime;
        //存储器已满
        public boolean mWarningMemory = false;
        //低电量
        public boolean mWarningBattery = false;
    }

    //数码笔代理
    public interface DigitalPenDelegate
    {
        //初始化结果
        public abstract void onInit(int error);

        //扫描结果
        public abstract void onScan(int error);

        //扫描的设备信息
        public abstract void onScanDevice(List<DeviceInfo> listDevice);

        //连接消息
        public abstract void onConnect(int error, DeviceInfo deviceInfo);

        //连接断开消息
        public abstract void onDisconnect(int error, DeviceInfo deviceInfo);

        //开启
        public abstract void onOpen(int error);

        //坐标数据
        public abstract void onData(PenData penData);

        //剩余内存数据
        public abstract void onMemory(MemoryData memoryData);

        //剩余电池数据
        public abstract void onBattery(BatteryData batteryData);

        //笔信息
        public abstract void onPenInfo(PenInfo penInfo);

        //告警信息
        public abstract void onWarning(WarningData warningData);
    }

    //代理
    private DigitalPenDelegate mDelegate = null;

    //消息
    private Handler mHandler = new Handler(){
        // Runs on the Looper thread the handler was bound to at construction.
        public void handleMessage(android.os.Message message)
        {
            try {
                // The delegate is read when a message is handled, not when it is sent. Events
                // queued before init are dropped, and queued events go to whichever delegate is
                // current at handling time.
                if(mDelegate == null)return;

                // Any code without a case reaches default and is ignored.
                switch (message.what)
                {
                    case MSG_INIT:
                        //初始化
                        mDelegate.onInit(message.arg1);
                        break;
                    case MSG_SCAN:
                        //扫描结果
                        mDelegate.onScan(message.arg1);
                        break;
                    case MSG_SCANDEVICE:
                        //扫描到设备：连续扫描到可能存在多个
                        List<DeviceInfo> listDevice = (List<DeviceInfo>)message.obj;
                        mDelegate.onScanDevice(listDevice);
                        break;
                    case MSG_CONNECT:
                        //连接
                        mDelegate.onConnect(message.arg1, (DeviceInfo)message.obj);
                        break;
                    case MSG_DISCONNECT:
                        //断开
                        mDelegate.onDisconnect(message.arg1, (DeviceInfo)message.obj);
                        break;
                    case MSG_OPEN:
                        //开启
                        mDelegate.onOpen(message.arg1);
                        break;
                    case MSG_DATA:
                        //笔数据
                        mDelegate.onData((PenData)message.obj);
                        break;
                    case MSG_BATTERY:
                        //笔电池
                        mDelegate.onBattery((BatteryData)message.obj);
                        break;
                    case MSG_MEMORY:
                        //笔存储器
                        mDelegate.onMemory((MemoryData)message.obj);
                        break;
                    case MSG_PENINFO:
                        //笔信息
                        mDelegate.onPenInfo((PenInfo)message.obj);
                        break;
                    case MSG_WARNING:
                        //告警
                        mDelegate.onWarning((WarningData)message.obj);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Exceptions from a delegate or a cast are logged under the tag DigitalPen and
                // swallowed, so one failing callback does not stop later messages.
                Log.e("DigitalPen", e.toString());
            }
        }
    };

    //初始化：保存代理
    public void init(Context context, byte[] param, DigitalPenDelegate delegatePen)
    {
        // Delivery depends on this field, so a subclass that overrides init must still call
        // super.init or every event will be dropped.
        this.mDelegate = delegatePen;
    }

    //扫描数码笔
    abstract public void startScan();

    //结束扫描
    abstract public void endScan();

    //连接电子笔
    abstract public void connect(DeviceInfo deviceInfo);

    //断开
    abstract public void disconnect();

    //开启
    abstract public void open();

    //清除所有内存数据
    abstract public void clearMemory();

    //获取电量
    abstract public void getBatteryCapacity();

    //获取内存使用情况
    abstract public void getMemoryFillLevel();

    //初始化结果
    protected void onInit(int error){
        // A fresh Message is built for every event. For this event obj stays null and only the
        // error code travels, in arg1.
        Message msg = new Message();
        msg.what = MSG_INIT;
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    };

    //扫描结果
    protected void onScan(int error)
    {
        Message msg = new Message();
        msg.what = MSG_SCAN;
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    };

    //扫描设备
    protected void onScanDevice(List<DeviceInfo> listDevice){
        Message msg = new Message();
        msg.what = MSG_SCANDEVICE;
        // The list is passed by reference, not copied. A sender that changes it after posting
        // alters what the delegate later reads on the handler thread.
        msg.obj = listDevice;
        mHandler.sendMessage(msg);
    };

    //连接
    protected void onConnect(int error, DeviceInfo did){
        Message msg = new Message();
        msg.what = MSG_CONNECT;
        msg.arg1 = error;
        // The error code and the device travel in one message, so the delegate receives them
        // together.
        msg.obj = did;
        mHandler.sendMessage(msg);
    };

    //断开检测
    protected void onDisconnect(int error, DeviceInfo did){
        Message msg = new Message();
        msg.what = MSG_DISCONNECT;
        msg.arg1 = error;
        // Mirrors onConnect: the error code is in arg1 and the affected device is in obj.
        msg.obj = did;
        mHandler.sendMessage(msg);
    };

    //数码笔开启结果
    protected void onOpen(int error){
        Message msg = new Message();
        msg.what = MSG_OPEN;
        msg.arg1 = error;
        mHandler.sendMessage(msg);
    };

    //数码笔数据
    protected void onData(PenData penData){
        Message msg = new Message();
        msg.what = MSG_DATA;
        // Every sample becomes its own message. All messages go through one queue, so the delegate
        // sees them in the order they were sent.
        msg.obj = penData;
        mHandler.sendMessage(msg);
    };

    //内存容量
    protected void onMemory(MemoryData memoryData){
        Message msg = new Message();
        msg.what = MSG_MEMORY;
        msg.obj = memoryData;
        mHandler.sendMessage(msg);
    };

    //电量容量
    protected void onBattery(BatteryData batteryData){
        Message msg = new Message();
        msg.what = MSG_BATTERY;
        msg.obj = batteryData;
        // Like the other payloads, the object is handed over as is; the delegate receives the same
        // instance the subclass created.
        mHandler.sendMessage(msg);
    };

    //笔信息
    protected void onPenInfo(PenInfo penInfo){
        Message msg = new Message();
        msg.what = MSG_PENINFO;
        msg.obj = penInfo;
        mHandler.sendMessage(msg);
    };

    //告警信息
    protected void onWarning(WarningData warningData){
        Message msg = new Message();
        msg.what = MSG_WARNING;
        // The delegate receives exactly the flags the sender set, with no merging with earlier
        // warnings.
        msg.obj = warningData;
        mHandler.sendMessage(msg);
    }

    //构造函数
	public DigitalPen()
	{
	}
}
