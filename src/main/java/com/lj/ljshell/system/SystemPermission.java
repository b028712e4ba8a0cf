/*
 * Translates a fixed set of local permission keys to Android permission names and reports
 * permission state. It also requests missing runtime permissions and opens the settings screens
 * where a user can change them. QueryPermission checks one key at a time: from 6.0 on it asks the
 * platform, and below 6.0 it probes hardware, reads service state or assumes the grant.
 * RequirePermission parses a JSON request, uses QueryPermission to skip grants already held, and
 * sends its JSON reply to the native engine through Cocos2dxHelper. PermissionPage picks a
 * settings screen by key and by manufacturer label. Almost every path reads the current activity
 * from ljshell.thisPage, and PermissionPage also shares s_packageName between its methods.
 */
package com.lj.ljshell.system;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.ljshell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The key constants below are the contract with callers. query, require and gotoPage all take
 * these strings, and any other string falls to the default branch of each switch.
 */
public class SystemPermission
{
    /********************* 本地权限字段定义 *********************/
    public static final String KEY_PERMISSION_CAMERA                        = "camera";                         // 摄像头权限
    public static final String KEY_PERMISSION_SYSTEM_LOCATION               = "system_location";                // 系统定位开关
    public static final String KEY_PERMISSION_WRITE_EXTERNAL_STORAGE        = "write_external_storage";         // 外部存储写权限
    public static final String KEY_PERMISSION_SYSTEM_NOTIFICATION           = "system_notification";             // 系统通知开关
    public static final String KEY_PERMISSION_REQUEST_INSTALL_PACKAGES      = "request_install_packages";       // 安装包权限
    /**
     * The private keys (bluetooth, internet, read_phone_state, location) are still accepted by the
     * query and page switches, because callers pass plain strings rather than these constants.
     */
    private static final String KEY_PERMISSION_BLUETOOTH                        = "bluetooth";                      // 蓝牙开关
    private static final String KEY_PERMISSION_INTERNET                     = "internet";                       // 联网权限
    public static final String KEY_PERMISSION_SEND_SMS                      = "send_sms";                       // 短信发送权限
    private static final String KEY_PERMISSION_READ_PHONE_STATE             = "read_phone_state";               // 读电话状态权限
    public static final String KEY_PERMISSION_CALL_PHONE                    = "call_phone";                     // 呼叫电话权限
    public static final String KEY_PERMISSION_RECORD_AUDIO                  = "record_audio";                   // 录音权限
    private static final String KEY_PERMISSION_LOCATION                     = "location";                       // 定位权限
    public static final String KEY_PERMISSION_FOREGROUND_SERVICE            = "foreground_service";             // 前台服务

    /********************* 为请求权限提供系统定义字段转换服务 *********************/
    /**
     * 将系统字段转换为本地定义字段
     * @param sysField 系统字段
     * @return  返回本地定义字段
     */
    public static String convertSysPermissionToLocalPermission(String sysField)
    {
        // sysField must not be null, because a switch on a null String throws
        // NullPointerException. A name outside the nine mapped cases, such as
        // "android.permission.ACCESS_COARSE_LOCATION", falls through and yields "".
        switch (sysField)
        {
            case "android.permission.SEND_SMS":
                return KEY_PERMISSION_SEND_SMS;

            case "android.permission.CAMERA":
                return KEY_PERMISSION_CAMERA;

            case "android.permission.CALL_PHONE":
                return KEY_PERMISSION_CALL_PHONE;

            case "android.permission.RECORD_AUDIO":
                return KEY_PERMISSION_RECORD_AUDIO;

            case "android.permission.READ_PHONE_STATE":
                return KEY_PERMISSION_READ_PHONE_STATE;

            case "android.permission.ACCESS_FINE_LOCATION":
                return KEY_PERMISSION_LOCATION;

            case "android.permission.WRITE_EXTERNAL_STORAGE":
                return KEY_PERMISSION_WRITE_EXTERNAL_STORAGE;

            case "android.permission.INTERNET":
                return KEY_PERMISSION_INTERNET;

            case "android.permission.FOREGROUND_SERVICE":
                return KEY_PERMISSION_FOREGROUND_SERVICE;

           default:
                break;
        }

        // An empty string means no local key exists for this permission.
        return "";
    }

    /**
     * 将本地定义的权限字段转换为系统定义的权限字段
     * @param localField    本地字段
     * @return  返回系统定义字段
     */
    private static String convertLocalPermissionToSysPermission(String localField)
    {
        // Exact inverse of the method above over the same nine pairs. The four keys with no system
        // permission (system_location, system_notification, request_install_packages, bluetooth)
        // reach default.
        switch (localField)
        {
            case KEY_PERMISSION_SEND_SMS:
                return "android.permission.SEND_SMS";

            case KEY_PERMISSION_CAMERA:
                return "android.permission.CAMERA";

            case KEY_PERMISSION_CALL_PHONE:
                return "android.permission.CALL_PHONE";

            case KEY_PERMISSION_RECORD_AUDIO:
                return "android.permission.RECORD_AUDIO";

            case KEY_PERMISSION_READ_PHONE_STATE:
                return "android.permission.READ_PHONE_STATE";

            case KEY_PERMISSION_LOCATION:
                return "android.permission.ACCESS_FINE_LOCATION";

            case KEY_PERMISSION_WRITE_EXTERNAL_STORAGE:
                return "android.permission.WRITE_EXTERNAL_STORAGE";

            case KEY_PERMISSION_INTERNET:
                return "android.permission.INTERNET";

            case KEY_PERMISSION_FOREGROUND_SERVICE:
                return "android.permission.FOREGROUND_SERVICE";

            default:
                break;
        }

        // require uses this empty result to reject a key. For example, "bluetooth" maps to "", so
        // a require call that lists it fails without asking the user.
        return "";
    }

    /**
     * 查询权限类,该类提供权限的查询
     */
    public static class QueryPermission
    {
        private static final String TAG = "QueryPermission";

        /**
         * 查询权限
         * @param jsonStr   包含一系列权限的json字符串,格式为 {"query":["permission1","permission2",...]}，permission1，permission2对应同名字段
         * @return  返回格式类似的json json字符串,内容包含权限查询结果
         */
        public static String query(String jsonStr)
        {
            // Results are added as each key is checked. If parsing fails partway, the keys already
            // checked stay in the reply and the rest are missing.
            JSONObject retResult = new JSONObject();
            try
            {
                JSONTokener jsonTokener = new JSONTokener(jsonStr);
                // If the top-level value is not an object, for example ["camera"], the cast throws
                // ClassCastException. The generic catch handles it, and the method returns "{}".
                JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
                JSONArray jsonArray = jsonObject.getJSONArray("query");
                for(int i=0; i<jsonArray.length(); i++)
                {
                    String field = jsonArray.getString(i);
                    // Example: {"query":["camera","foo"]} gives camera its real check and gives
                    // "foo" false from the default branch, producing a reply shaped like
                    // {"camera":true,"foo":false}.
                    boolean result = _checkPermission(field);
                    // A key listed twice is checked twice, and the second put overwrites the first
                    // under the same name.
                    retResult.put(field, result);
                }
            }
            catch (JSONException e)
            {
                Log.e(TAG,"Fail to parse json = "+jsonStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return retResult.toString();
        }

        /**
         * 查询特定权限
         * @param perm 需要查询的字段
         * @return 返回查询结果 true or false
         */
        public static boolean queryPermission(String perm)
        {
            // RequirePermission.require calls this one key at a time to skip keys that are already
            // granted.
            return _checkPermission(perm);
        }

        /**
         * The SDK level is computed once and passed to each checker that behaves differently below
         * 6.0. Checkers without that argument, such as the bluetooth and notification checks, read
         * a device or system setting rather than a grant.
         */
        private static boolean _checkPermission(String permField)
        {
            // VERSION_CODES.M is Android 6.0, the first level where dangerous permissions are
            // granted at runtime rather than at install.
            boolean bIsMarshmallowOrHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

            boolean result = false;
            switch (permField)
            {
                case KEY_PERMISSION_CAMERA:
                    result = _checkPermission_Camera(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_SYSTEM_LOCATION:
                    result = _checkPermission_SystemLocation();
                    break;

                case KEY_PERMISSION_WRITE_EXTERNAL_STORAGE:
                    result = _checkPermission_WriteExternalStorage(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_SYSTEM_NOTIFICATION:
                    result = _checkPermission_SystemNotification();
                    break;

                case KEY_PERMISSION_REQUEST_INSTALL_PACKAGES:
                    result = _checkPermission_RequestInstallPackages();
                    break;

                case KEY_PERMISSION_BLUETOOTH:
                    result = _checkPermission_Bluetooth();
                    break;

                case KEY_PERMISSION_INTERNET:
                    result = _checkPermission_Internet(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_SEND_SMS:
                    result = _checkPermission_SendSMS(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_READ_PHONE_STATE:
                    result = _checkPermission_ReadPhoneState(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_CALL_PHONE:
                    result = _checkPermission_CallPhone(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_RECORD_AUDIO:
                    result = _checkPermission_RecordAudio(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_LOCATION:
                    result = _checkPermission_Location(bIsMarshmallowOrHigher);
                    break;

                case KEY_PERMISSION_FOREGROUND_SERVICE:
                    result = _checkPermission_foregroundService(bIsMarshmallowOrHigher);
                    break;

                // An unrecognised key leaves result false, so the caller sees it as not granted.
                default:
                    break;
            }

            return result;
        }

        /**
         * From 6.0 up this reports the INTERNET grant. Below 6.0 it reports whether a Wi-Fi or
         * mobile network is currently connected, which is a connectivity test rather than a grant
         * test.
         */
        private static boolean _checkPermission_Internet(boolean afterMarshmallow)
        {
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.INTERNET");

            try
            {
                // A null activity or service throws here, and the catch turns that into false.
                ConnectivityManager cm = (ConnectivityManager) ljshell.thisPage.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
                if (networkInfo != null)
                {
                    for (NetworkInfo info : networkInfo)
                    {
                        // Only Wi-Fi and mobile count. A connected network of any other type, such
                        // as Ethernet, is skipped, and the loop can end with false.
                        if (info.getType() == ConnectivityManager.TYPE_WIFI ||
                                info.getType() == ConnectivityManager.TYPE_MOBILE)
                        {
                            if (info.getState() == NetworkInfo.State.CONNECTED)
                            {
                                return true;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * 通过查询录音机是否可用来检测是否开启录音并获取的录音权限
         *
         * @return 返回true,意味着具有录音的权限，返回false，意味着没有录音的权限
         */
        private static boolean _checkPermission_RecordAudio(boolean afterMarshmallow)
        {
            // Below 6.0 there is no grant to query, so the method opens the microphone and treats
            // a working recorder as proof of access.
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.RECORD_AUDIO");

            AudioRecord audioRecord = null;
            try
            {
                // 16 kHz mono 16-bit PCM is only used to size and open a short probe. No audio is
                // read.
                final int sampleFrequency = 16000;
                final int channelRequirement = AudioFormat.CHANNEL_IN_MONO;
                final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

                int minBufSize = AudioRecord.getMinBufferSize(sampleFrequency, channelRequirement, audioFormat);
                // getMinBufferSize returns a negative error code when the device rejects these
                // parameters, and the probe cannot be built.
                if (minBufSize < 0)
                {
                    /**< 缓冲区大小无效 */
                    return false;
                }

                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleFrequency, channelRequirement, audioFormat, minBufSize);
                // startRecording throws IllegalStateException when the recorder failed to
                // initialise, for example because the microphone is denied. The catch below then
                // returns false.
                audioRecord.startRecording();
                int state = audioRecord.getRecordingState();
                // Only the stopped and recording states count as a usable recorder. Any other
                // state releases the recorder at once and reports false.
                if (state != AudioRecord.RECORDSTATE_STOPPED && state != AudioRecord.RECORDSTATE_RECORDING)
                {
                    /**< 录音状态异常 */
                    audioRecord.release();
                    return false;
                }

                // Stopping and releasing frees the microphone so the probe does not hold it after
                // returning.
                audioRecord.stop();
                audioRecord.release();
                return true;
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Reached only through an exception, so the recorder may be half-built. Releasing it
            // here keeps the microphone from staying locked.
            if (audioRecord != null)
                audioRecord.release();
            return false;
        }

        /**
         * Below 6.0 this permission is treated as always held.
         */
        private static boolean _checkPermission_foregroundService(boolean afterMarshmallow)
        {
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.FOREGROUND_SERVICE");

            return true;
        }

        /**
         * 检测蓝牙是否开启
         * @return  返回蓝牙开启状态
         */
        private static boolean _checkPermission_Bluetooth()
        {
            // getDefaultAdapter returns null on devices without Bluetooth hardware. The result
            // reflects whether the radio is switched on, not a granted permission.
            BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
            if(bluetoothAdapter ==null)
            {
                Log.e(TAG,"Can not get default bluetooth adapter");
                return false;
            }

            return bluetoothAdapter.isEnabled();
        }

        /**
         * 6.0及以上通过系统接口查询，以下通过尝试打开摄像头检测
         * @return  返回true代表有系统摄像头权限，返回false代表没有系统摄像权限
         */
        private static boolean _checkPermission_Camera(boolean afterMarshmallow)
        {
            // The path below 6.0 first asks the camera manager on the UI thread whether the app
            // already holds the camera. It does this because opening a second instance would fail
            // even when access is allowed.
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.CAMERA");

            Camera.Parameters mParameters;
            Camera mCamera = null;
            boolean result = false;

            // Handshake object: the UI runnable writes the answer and clears mCanWait, and this
            // worker thread waits on the same monitor.
            final UIObject uiObject = new UIObject();

            /** 在UI线程中查询摄像头是否已被打开 */
            ljshell.thisPage.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final ljCameraManager manager = ljCameraManager.getInstance();
                    // Stores 1 when a camera is already open and 0 otherwise. The worker reads
                    // this value after the wait.
                    if (manager.hasOpenedCamera())
                    {
                        uiObject.mValue = 1;
                    }
                    else
                    {
                        uiObject.mValue = 0;
                    }

                    // mCanWait is cleared under the lock before notify. A worker that has not
                    // reached its wait yet will then see false and skip waiting instead of
                    // blocking forever.
                    synchronized (uiObject)
                    {
                        uiObject.mCanWait = false;
                        uiObject.notify();
                    }

                }});

            try
            {
                // The flag test covers both orders. The runnable may finish before this block,
                // which happens immediately when runOnUiThread is called on the UI thread. It may
                // also finish while the worker waits.
                synchronized (uiObject)
                {
                    if (uiObject.mCanWait)
                        uiObject.wait();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // A camera already open in this app counts as access, so no second open is attempted.
            if ((Integer)uiObject.mValue == 1 )
            {
                return true;
            }

            try
            {
                // Camera.open takes the first back-facing camera. It returns null when there is
                // none and throws when the camera cannot be opened; both paths report false.
                mCamera = Camera.open();
                if (mCamera == null)
                {
                    return false;
                }

                String curManufacturer = Build.MANUFACTURER.toUpperCase();
                // The manufacturer is compared in upper case. For this label, the parameters are
                // read and written back, and any exception from that round trip counts as no
                // permission.
                if (curManufacturer.equals("MEIZU"))
                {
                    mParameters = mCamera.getParameters();
                    mCamera.setParameters(mParameters);
                    result = true;
                }
                else if (curManufacturer.equals("VIVO"))
                {
                    // For this label, the answer comes from the private field mHasPermission
                    // through reflection. If the field is missing, NoSuchFieldException is caught
                    // and the result is false.
                    Class clas = mCamera.getClass();
                    Field field = clas.getDeclaredField("mHasPermission");
                    field.setAccessible(true);
                    result = (boolean)field.get(mCamera);
                }
                else
                {
                    // For any other manufacturer, a successful open is taken as proof of access.
                    result = true;
                }
            }
            catch(Exception e)
            {
                result = false;
            }

            try {
                // Release runs in its own try, so a failure while releasing cannot change the
                // result already computed.
                if(mCamera != null)
                    mCamera.release();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Below 6.0 this returns true because the permission was granted at install time. The
         * read-phone-state, call-phone and SMS checks that follow use the same rule.
         */
        private static boolean _checkPermission_WriteExternalStorage(boolean afterMarshmallow)
        {
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.WRITE_EXTERNAL_STORAGE");

            return true;
        }

        private static boolean _checkPermission_ReadPhoneState(boolean afterMarshmallow)
        {
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.READ_PHONE_STATE");

            return true;
        }

        private static boolean _checkPermission_CallPhone(boolean afterMarshmallow)
        {
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.CALL_PHONE");

            return true;
        }

        private static boolean _checkPermission_SendSMS(boolean afterMarshmallow)
        {
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.SEND_SMS");

            return true;
        }

        private static boolean _checkPermission_Location(boolean afterMarshmallow)
        {
            // Below 6.0 this is not a grant test. It is true only if some enabled provider has a
            // cached fix, so a device that allows location but has no last fix reports false.
            if (afterMarshmallow)
                return _checkPermissionBaseOnSystemFunction("android.permission.ACCESS_FINE_LOCATION");

            try
            {
                LocationManager locationManager = (LocationManager)ljshell.thisPage.getSystemService(Context.LOCATION_SERVICE);
                // getProviders(true) lists only enabled providers. With location switched off, the
                // loop never runs and the result is false.
                List<String> providers = locationManager.getProviders(true);
                for (String provider : providers)
                {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null)
                    {
                        return true;
                    }
                }
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Reports the device location switch rather than an app grant. Either the GPS provider or
         * the network provider being enabled is enough.
         */
        private static boolean _checkPermission_SystemLocation()
        {
            try
            {
                LocationManager locationManager = (LocationManager)ljshell.thisPage.getSystemService(Context.LOCATION_SERVICE);
                boolean isGpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isWlanEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if (isGpsEnable || isWlanEnable)
                    return true;
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }

            return false;
        }

        private static boolean _checkPermission_SystemNotification()
        {
            // Reads whether notifications are enabled for this app in system settings. No runtime
            // permission is involved.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ljshell.thisPage);
            return notificationManager.areNotificationsEnabled();
        }

        private static boolean _checkPermissionBaseOnSystemFunction(String permissionField)
        {
            // Without an activity there is no context to check against, so the permission is
            // reported as missing.
            if (ljshell.thisPage == null)
                return false;

            // Only PERMISSION_GRANTED counts. A denied result or any other result gives false.
            return ActivityCompat.checkSelfPermission(ljshell.thisPage, permissionField) == PackageManager.PERMISSION_GRANTED;
        }

        private static boolean _checkPermission_RequestInstallPackages()
        {
            // Before Android 8.0 (VERSION_CODES.O) there is no per-app install-sources setting, so
            // this returns true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return true;

            // From 8.0 on, this reflects the user's "install unknown apps" choice for this
            // package.
            return ljshell.thisPage.getPackageManager().canRequestPackageInstalls();
        }

        /**
         * Mutable holder shared between the worker thread and the UI thread during the camera
         * check. Access to its fields is coordinated through synchronized blocks on the instance.
         */
        private static class UIObject
        {
            /**
             * null until the UI runnable stores an Integer 0 or 1.
             */
            private Object mValue = null;
            /**
             * Starts true, so the worker waits unless the UI runnable has already finished.
             */
            private boolean mCanWait = true;
        }
    }

    /**
     * Requests runtime permissions, and in require, always sends one reply per call to the native
     * side unless the request is handed to the system dialog.
     */
    public static class RequirePermission
    {
        // 请求全部的权限
        public static void requestAllPermission()
        {
            // Does nothing without an activity, and does nothing below 6.0 where the permissions
            // were granted at install.
            if (ljshell.thisPage == null)
                return;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                return;

            // This list includes ACCESS_COARSE_LOCATION, which has no local key, so query cannot
            // report on it separately.
            String[] permissions = new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.CAMERA",
                    "android.permission.CALL_PHONE",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.SEND_SMS",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
            };

            // Request code 0. The user's answers are delivered to the activity's permission-result
            // callback, and this method returns nothing.
            ActivityCompat.requestPermissions(ljshell.thisPage, permissions, 0);
        }

        /**
         * 请求权限
         * @param authName 请求权限的唯一id编号
         * @param jsonStr 请求权限的字符串，格式为 {"require":[{"permissionkey":"aaa"},{"permissionkey":"bbb"}]}
         *               aaa、bbb为本地定义的权限字段，比如camera
         */
        public static void require(int authName, String jsonStr)
        {
            // Filled by the parser and used for both the pre-built replies and the requested
            // permissions.
            List<String> localPermissions = new ArrayList<String>();
            // The list can be partial on failure. For example,
            // {"require":[{"permissionkey":"camera"},{}]} adds camera, then throws on the second
            // item, so the failure reply still lists camera.
            boolean parseResult = _parseRquire(jsonStr, localPermissions);
            // Both replies are built before any branch, so each early exit below sends exactly one
            // complete answer.
            String normalReturnValueIfSuccess = _buildNoramlRetrun(authName, localPermissions, true);
            String normalReturnValueIfFailed = _buildNoramlRetrun(authName, localPermissions, false);

            /** 如果请求权限内容解析失败,那么将直接返回失败 */
            if ( parseResult == false)
            {
                returnRequireValue(authName, normalReturnValueIfFailed);
                return;
            }

            if (ljshell.thisPage == null)
            {
                // Without an activity, nothing can be checked or requested, so the reply is
                // failure.
                returnRequireValue(authName, normalReturnValueIfFailed);
                return;
            }

            // 未索要任何权限,代表已经权限全部通过
            if ( localPermissions.size() == 0)
            {
                // An empty require array counts as success.
                returnRequireValue(authName, normalReturnValueIfSuccess);
                return;
            }

            // 检测请求的权限当前版本是否支持,如果不支持,那么直接返回失败
            for(int i=0; i<localPermissions.size(); i++)
            {
                String field = localPermissions.get(i);
                // A key with no system permission fails the whole request, even if other keys in
                // it are valid.
                if (convertLocalPermissionToSysPermission(field).isEmpty())
                {
                    returnRequireValue(authName, normalReturnValueIfFailed);
                    return;
                }
            }

            // 查询权限,如果已经具有权限,那么直接返回成功
            boolean bAllTicketFetched = true;
            for(int i=0; i<localPermissions.size(); i++)
            {
                String field = localPermissions.get(i);
                // The check stops at the first key that is not granted. For [camera,
                // record_audio], a missing camera grant skips the record_audio check.
                if (QueryPermission.queryPermission(field) == false)
                {
                    bAllTicketFetched = false;
                    break;
                }
            }
            if ( bAllTicketFetched)
            {
                // 代表已有全部权限,所以返回true
                returnRequireValue(authName, normalReturnValueIfSuccess);
                return;
            }

            // 当请求的系统版本低于Marshmallow,在这种情况下,如果没有全部权限直接返回失败
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                // Below 6.0 nothing can be requested at runtime, so any grant still missing means
                // failure.
                returnRequireValue(authName, normalReturnValueIfFailed);
                return;
            }

            // 请求权限,字段需要重新转换
            String[] sysPermissions = new String[localPermissions.size()];
            // Local keys are converted again because requestPermissions needs Android names. The
            // earlier loop ensured none of them converts to "".
            for(int i=0; i<localPermissions.size(); i++)
            {
                String local = localPermissions.get(i);
                String sysPermission = SystemPermission.convertLocalPermissionToSysPermission(local);
                sysPermissions[i] = sysPermission;
            }
            // authName is used as the request code. This path sends no reply itself, because the
            // user's choice comes back through the activity's permission-result callback with that
            // code.
            ActivityCompat.requestPermissions(ljshell.thisPage, sysPermissions, authName);
        }

        public static void returnRequireValue(int authName, String returnValue)
        {
            // Passes the reply to the native engine through Cocos2dxHelper, tagged with authName,
            // together with the string length and its encoded bytes.
            Cocos2dxHelper.SendJavaReturnBuf(4000, authName, 0, 0, returnValue.length(), returnValue.getBytes());
        }

        /**
         * 将方法require传入的格式解析出来
         *
         * @param jsonStr            json格式字符串
         * @param localPermissions 参考方法require的注释
         * @return 返回true代表解析成功，返回false代表解析失败
         */
        private static boolean _parseRquire(String jsonStr, List<String> localPermissions)
        {
            try
            {
                JSONTokener jsonTokener = new JSONTokener(jsonStr);
                // A non-object top-level value makes this cast throw, and the catch below returns
                // false.
                JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                JSONArray jsonArray = jsonObject.getJSONArray("require");
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject requireItem = jsonArray.getJSONObject(i);
                    // Each item must be an object with a string permissionkey. Other fields in the
                    // item are ignored.
                    String field = requireItem.getString("permissionkey");
                    localPermissions.add(field);
                }
            }
            catch (Exception e)
            {
                // Any failure ends parsing and returns false. Entries added before the failure
                // stay in the list.
                return false;
            }

            return true;
        }

        /**
         * 构建默认的返回值
         * @param requestAuth       权限申请id
         * @param localPermissions  本地权限列表
         * @param permission        结果
         * @return                  返回整合完的json字符串
         */
        private static String _buildNoramlRetrun(int requestAuth, List<String> localPermissions, boolean permission)
        {
            // Example: authName 7 with ["camera"] and true gives a reply shaped like
            // {"authname":7,"permission":true,"detail":[{"permissionkey":"camera","result":true}]}.
            JSONObject retJsonObject = new JSONObject();
            JSONArray retJsonArray = new JSONArray();

            try
            {
                retJsonObject.put("authname", requestAuth);
                retJsonObject.put("permission", permission);

                for(int i=0; i<localPermissions.size(); i++)
                {
                    String field = localPermissions.get(i);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("permissionkey", field);
                    // Every entry repeats the overall result. The reply does not report keys one
                    // by one.
                    jsonObject.put("result", permission);
                    retJsonArray.put(jsonObject);
                }

                retJsonObject.put("detail",retJsonArray);
            }
            catch (Exception e)
            {
                // If a put fails, the error is only logged, and the reply holds whatever was added
                // before.
                e.printStackTrace();
            }

            return retJsonObject.toString();
        }
    }

    /**
     * 跳转不同系统的权限页面
     */
    public static class PermissionPage
    {
        /**
         * Written by _gotoSystemPermissionPage before it calls any vendor helper, and read by
         * those helpers as the app's own package name.
         */
        private static String s_packageName;

        /**
         * 跳转相应权限页面
         *
         * @param field 权限字段,如果传入为null,那么将跳转到本机系统权限页面
         */
        public static void gotoPage(String field)
        {
            // A null field opens the app permission page chosen by manufacturer.
            if (field == null)
            {
                _gotoSystemPermissionPage();
                return;
            }

            // Only four keys have dedicated screens. Every other key, including unknown ones,
            // opens the app permission page.
            switch (field)
            {
                case KEY_PERMISSION_SYSTEM_LOCATION:
                    gotoSystemLocationPage();
                    break;

                case KEY_PERMISSION_SYSTEM_NOTIFICATION:
                    gotoSystemNotificationPage();
                    break;

                case KEY_PERMISSION_BLUETOOTH:
                    _gotoBluetoothPage();
                    break;

                case KEY_PERMISSION_REQUEST_INSTALL_PACKAGES:
                    gotoRequestInstallPackagesPage();
                    break;

                default:
                    _gotoSystemPermissionPage();
                    break;
            }
        }


        /**
         * 进入系统权限页面
         */
        private static void _gotoSystemPermissionPage()
        {
            if (ljshell.thisPage == null)
                return;

            // Must be set before the vendor switch, because the helpers below put this name into
            // their intents.
            s_packageName = ljshell.thisPage.getPackageName();
            String vendor = new SystemParam().getManufacture();
            // The manufacturer label is matched exactly, including case. Any label not listed
            // opens the general settings screen.
            switch (vendor)
            {
                case "HuaWei":
                    _gotoHuaWeiPage();
                    break;

                case "MeiZu":
                    _gotoMeiZuPage();
                    break;

                case "XiaoMi":
                    _gotoXiaoMiPage();
                    break;

                case "SamSung":
                    _gotoSamsungPage();
                    break;

                case "Sony":
                    _gotoSonyPage();
                    break;

                case "LG":
                    _gotoLGPage();
                    break;

                case "Oppo":
                    _gotoOppoPage();
                    break;

                case "Vivo":
                    _gotoVivoPage();
                    break;

                case "CoolPad":
                    _gotoCoolpadPage();
                    break;

                case "RamOS":
                    _gotoRamOSPage();
                    break;

                default:
                    _gotoNormalPage();
                    break;
            }
        }

        /**
         * 跳转到GPS系统定位页面
         */
        public static void gotoSystemLocationPage()
        {
            if (ljshell.thisPage == null)
                return;

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ljshell.thisPage.startActivity(intent);
        }

        /**
         * 跳转到系统通知页面
         */
        public static void gotoSystemNotificationPage()
        {
            if (ljshell.thisPage == null)
                return;

            try
            {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Opens this app's details page in system settings. Notification switches are
                // reached from there.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", ljshell.thisPage.getPackageName(), null);
                intent.setData(uri);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * 安装包请求页面
         */
        public static void gotoRequestInstallPackagesPage()
        {
            // Below 8.0 this setting screen does not exist, so the method does nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                return;

            try
            {
                // A null activity throws here and is only logged.
                Uri packageURI = Uri.parse("package:" + ljshell.thisPage.getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * 跳转到蓝牙控制页面
         */
        private static void _gotoBluetoothPage()
        {
            try
            {
                // Shows the system prompt that asks the user to turn Bluetooth on. If the prompt
                // cannot be shown, the error is only logged.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private static void _gotoHuaWeiPage()
        {
            // Each vendor helper checks that the target package exists and falls back to general
            // settings otherwise. An exception at launch also falls back there.
            if (!_isPackageExist("com.huawei.systemmanager"))
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                // The explicit component set below decides which activity opens. The action string
                // taken from s_packageName does not select it.
                Intent intent = new Intent(s_packageName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ComponentName comp = new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
                intent.setComponent(comp);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static void _gotoMeiZuPage()
        {
            try
            {
                // 直接跳转到当前应用的权限管理页面
                Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
                // This helper does not check that the package exists first. A missing activity
                // makes startActivity throw, and the catch sends the user to general settings.
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("packageName", s_packageName);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static void _gotoOppoPage()
        {
            // This vendor opens the launcher entry of its security package rather than a named
            // screen.
            _gotoPageWithPackageName("com.coloros.safecenter");
        }

        private static void _gotoCoolpadPage()
        {
            if (!_isPackageExist("com.yulong.android.security"))
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.yulong.android.security", "com.yulong.android.security.ui.activity.dataprotection.AppListActivity"));
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static void _gotoVivoPage()
        {
            if (!_isPackageExist("com.iqoo.secure"))
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                Intent intent = new Intent();
                // The extra key here is spelled "packagename". It differs from the "packageName"
                // and "extra_pkgname" keys used by other vendors.
                intent.putExtra("packagename", s_packageName);
                ComponentName comp = new ComponentName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity");
                intent.setComponent(comp);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static void _gotoXiaoMiPage()
        {
            // An empty property value means the ROM is not the expected one, so general settings
            // opens instead.
            String rom = _getMiuiVersion();
            if (rom.isEmpty())
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                // Takes the text after the first "V". "V10" gives 10 and uses
                // PermissionsEditorActivity, "V7" gives 7 and uses AppPermissionsEditorActivity,
                // and "V5" falls back. A non-numeric tail throws NumberFormatException, which also
                // falls back.
                String versionNumberString = rom.substring(rom.indexOf("V") + 1);
                int versionNumber = Integer.parseInt(versionNumberString);
                if (versionNumber < 6)
                {
                    _gotoNormalPage();
                    return;
                }

                String actionString = "com.miui.permcenter.permissions.PermissionsEditorActivity";
                if (versionNumber == 6 || versionNumber == 7)
                {
                    actionString = "com.miui.permcenter.permissions.AppPermissionsEditorActivity";
                }

                // The package is checked after the version is parsed, so an unparsable version
                // never reaches this test.
                if (!_isPackageExist("com.miui.securitycenter"))
                {
                    _gotoNormalPage();
                    return;
                }

                Intent intent = new Intent();
                intent.setClassName("com.miui.securitycenter", actionString);
                intent.putExtra("extra_pkgname", s_packageName);
                // Both an explicit class and this action are set. The class name picks the
                // activity, and pkgname tells it which app to show.
                intent.setAction("miui.intent.action.APP_PERM_EDITOR");
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static void _gotoLGPage()
        {
            // LG and Sony reuse the shared helper with a fixed package and activity, keeping the
            // same fallback rules.
            _gotoPageWithPackageNameAndClassName("com.android.settings","com.android.settings.Settings$AccessLockSummaryActivity");
        }

        private static void _gotoSonyPage()
        {
            _gotoPageWithPackageNameAndClassName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity");
        }

        private static void _gotoSamsungPage()
        {
            // The target is in the standard settings package, so this check normally passes, and
            // only the named activity can be missing.
            if (!_isPackageExist("com.android.settings"))
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static void _gotoRamOSPage()
        {
            if (!_isPackageExist("com.mediatek.security"))
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.mediatek.security", "com.mediatek.security.ui.PermissionControlPageActivity"));
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        private static String _getMiuiVersion()
        {
            String m_name = "ro.miui.ui.version.name";
            String m_version = "";
            BufferedReader input = null;
            try
            {
                // Runs getprop for one system property and reads the shell's output.
                java.lang.Process ps = Runtime.getRuntime().exec("getprop " + m_name);
                input = new BufferedReader(new InputStreamReader(ps.getInputStream()), 1024);
                // Only the first output line is kept, which holds the whole property value.
                m_version = input.readLine();
                input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                // finally closes the reader if readLine threw before the close inside the try. If
                // exec itself fails, the method returns "".
                if(null != input)
                {
                    try
                    {
                        input.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return m_version;
        }

        private static void _gotoNormalPage()
        {
            // Last-resort target for every page helper: the general settings screen. A failure
            // here is only logged.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            try
            {
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        /**
         * 跳转到应用权限管理页面，该跳转方法跳转的目标页面为应用权限管理页面
         *
         * @param packageName 应用名称
         */
        private static void _gotoPageWithPackageNameAndClassName(String packageName, String className)
        {
            if (!_isPackageExist(packageName))
            {
                _gotoNormalPage();
                return;
            }

            try
            {
                // As in the first vendor helper, the component chooses the activity, and the
                // action built from s_packageName plays no part in that choice.
                Intent intent = new Intent(s_packageName);
                ComponentName comp = new ComponentName(packageName, className);
                intent.setComponent(comp);
                ljshell.thisPage.startActivity(intent);
            }
            catch (Exception e)
            {
                _gotoNormalPage();
            }
        }

        /**
         * 跳转到应用管理页面，该跳转方法跳转的目标页面可能为应用权限管理页面也可能为应用详情页面
         *
         * @param packageName 应用名称
         */
        private static void _gotoPageWithPackageName(String packageName)
        {
            if (!_isPackageExist(packageName))
            {
                _gotoNormalPage();
                return;
            }

            final String AUTHORITY_SETTINGS = "android.intent.action.MAIN";
            final String CATEGORY_SETTINGS = "android.intent.category.LAUNCHER";
            // Builds a launcher query (MAIN action with LAUNCHER category) restricted to one
            // package, to find that package's entry activity.
            Intent systemPermissionIntent = new Intent(AUTHORITY_SETTINGS, null);
            systemPermissionIntent.addCategory(CATEGORY_SETTINGS);
            systemPermissionIntent.setPackage(packageName);
            List<ResolveInfo> appList = ljshell.thisPage.getPackageManager().queryIntentActivities(systemPermissionIntent, 0);
            ResolveInfo targetAppInfo = null;
            if (appList.size() > 0)
            {
                // When the package has several launcher entries, the first one returned is used.
                targetAppInfo = appList.iterator().next();    // 取第一个启动入口
            }

            if (targetAppInfo != null)
            {
                String pkgName = targetAppInfo.activityInfo.packageName;
                String className = targetAppInfo.activityInfo.name;
                Intent intent = new Intent(AUTHORITY_SETTINGS);
                intent.addCategory(CATEGORY_SETTINGS);
                ComponentName cmp = new ComponentName(pkgName, className);
                intent.setComponent(cmp);
                try
                {
                    ljshell.thisPage.startActivity(intent);
                    return;
                }
                catch (Exception e)
                {
                    _gotoNormalPage();
                    return;
                }
            }

            // Reached when the package has no launcher entry. General settings opens instead.
            _gotoNormalPage();
        }

        private static boolean _isPackageExist(String packageName)
        {
            try
            {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // and that case returns false.
                PackageInfo packageInfo = ljshell.thisPage.getPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null)
                    return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            return false;
        }
    }
}
