/*
 * Main activity hosting the game. onCreate starts the shared managers and the push service. Static
 * methods called from native code open the camera, video, file-picker, Camath, payment, attendance
 * and network-test screens through the static thisPage. Results come back in onActivityResult,
 * keyed by request code, and go to native through Cocos2dxHelper.SendJavaReturn or
 * SendJavaReturnBuf, with the same constant as the return id. Static entry points return false or
 * do nothing while no instance is alive.
 */
package com.lj.ljshell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.camath.Camath;
import com.lj.ljshell.Attendence.ljAttendanceLayout;
import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.Common.ljBeeSoundManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;
import com.eldeza.VideoRecorder;
import com.eldeza.eldeza;
import com.lj.ljshell.FilePicker.FilePickerActivity;
import com.lj.ljshell.FilePicker.FileScanManager;
import com.lj.ljshell.digitalpen.DigitalPenApi;
import com.lj.ljshell.Test.ljTestNetworkView;
import com.lj.ljshell.payment.ljZhiFuBaoActivity;
import com.lj.ljshell.push.checkSystemNotification;
import com.lj.ljshell.push.ljPushService;
import com.lj.ljshell.system.SystemPermission;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

// 主界面：游戏的外壳，负责初始化各个管理器，并给各模块提供全局信息
public class ljshell extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy, but only by the same instance; every static entry
     * point depends on it.
     */
    public static ljshell thisPage = null;
    private ljPushService mPushService = null;

    private static final String APP_BUNDLE_ID = "com.lj.ljshell";       // 与AndroidManifest的package一致
    private static final String APP_DOC_ROOT_NAME = "ljshell";      // 外部存储下的文档根目录
    private static final String APP_SCHEME_NAME = "ljshell";        // 文档根目录下本应用的目录

    // 拍照、录像的请求码，也是返回给native的id
    public static final int REQUEST_TAKE_PHOTO = 8100;
    public static final int REQUEST_TAKE_VIDEO = 8200;
    /**
     * Static, so the path chosen in takePhoto or takeVideo is still known when onActivityResult
     * reports it.
     */
    private static String sPhotoFile = "";
    private static String sVideoFile = "";

    // 人脸考勤：返回给native的id；listener由这里持有（考勤页只弱引用它）
    public static final int RETURN_ATTENDANCE = 12000;
    private static final int ZORDER_ATTENDANCE = 5500;
    /**
     * The attendance overlay currently added, or null when none is shown.
     */
    private static ljAttendanceLayout sAttendance = null;
    private static final ljAttendanceLayout.ljAttendanceListener sAttendanceListener = new ljAttendanceLayout.ljAttendanceListener() {
        @Override
        public void doAttenance(String userName, int userId) {
            byte[] name = userName.getBytes(StandardCharsets.UTF_8);
            // userId goes in p1 and the UTF-8 name bytes go in the buffer, with their byte length
            // rather than the character count; e.g. a two-character Chinese name gives 6 bytes.
            Cocos2dxHelper.SendJavaReturnBuf(RETURN_ATTENDANCE, userId, 0, 0, name.length, name);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the managers start, so they and anything they trigger can already reach this
        // page.
        thisPage = this;

        ContentViewManager.getInstance().init(this);
        ljGlobalScreenOrientation.getInstance().init(this);
        ljBeeSoundManager.getInstance().init(this);
        DigitalPenApi.setApplicationContext(getApplicationContext());
        new checkSystemNotification().check(this);
        mPushService = new ljPushService();
        mPushService.runService(this);
        // Paired with endScan in onDestroy.
        FileScanManager.getInstance().beginScan();
    }

    // 推送服务：应用回到前台/进入后台
    @Override
    protected void onResume() {
        super.onResume();
        mPushService.applicationEnterForeground();
    }

    @Override
    protected void onPause() {
        mPushService.applicationEnterBackground();
        super.onPause();
    }

    // 系统权限对话框的结果：转成本地权限字段，通过4000返回给native（SystemPermission.RequirePermission.require）
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            // Starts false when the permissions array is empty, so a dialog that returns nothing
            // reports the request as not granted.
            boolean all = permissions.length > 0;
            JSONArray detail = new JSONArray();
            for (int i = 0; i < permissions.length; i++) {
                // A permission without a matching grant entry counts as denied. Example:
                // permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] give
                // "permission" false and two detail entries, true and then false.
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                all &= granted;
                detail.put(new JSONObject().put("permissionkey", SystemPermission.convertSysPermissionToLocalPermission(permissions[i])).put("result", granted));
            }
            // requestCode is used both as "authname" and as the id passed to returnRequireValue.
            JSONObject ret = new JSONObject().put("authname", requestCode).put("permission", all).put("detail", detail);
            SystemPermission.RequirePermission.returnRequireValue(requestCode, ret.toString());
        } catch (Exception e) {
            // A JSON failure is only logged, so native gets no reply for that request.
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced thisPage; this older one then leaves the
        // attendance, content views and scan, which now belong to the newer one, alone.
        if (thisPage == this) {
            endAttendance();
            ContentViewManager.getInstance().destroy();
            FileScanManager.getInstance().endScan();
            thisPage = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TAKE_PHOTO) {
            returnCaptureResult(requestCode, resultCode == RESULT_OK, sPhotoFile);
        } else if (requestCode == REQUEST_TAKE_VIDEO) {
            // The stored base path gets ".mp4" appended, e.g. "/sdcard/v1" is reported as
            // "/sdcard/v1.mp4".
            returnCaptureResult(requestCode, resultCode == RESULT_OK, sVideoFile + ".mp4");
        } else if (requestCode == RETURN_FILE_PICKER) {
            onFilePickerResult(resultCode, data);
        } else if (requestCode == RETURN_CAMATH) {
            onCamathResult(resultCode, data);
        }
    }

    // 班牌类设备：只有前置摄像头
    public boolean isClassShowDevice() {
        PackageManager pm = getPackageManager();
        // FEATURE_CAMERA means a back-facing camera, so this is true only when a front camera
        // exists and a back one does not.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) && !pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // 班牌的外接摄像头：固定角度安装，录像不随屏幕旋转
    public boolean isClassShowCamera() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL);
    }

    // native调用：拍一张照片存到saveFile（jpg），width/height为期望的照片尺寸（0为默认）
    public static boolean takePhoto(String saveFile, int width, int height) {
        if (thisPage == null) {
            return false;
        }
        // Stored before the camera page starts so that onActivityResult can return this path under
        // REQUEST_TAKE_PHOTO.
        sPhotoFile = saveFile;
        Intent intent = new Intent(thisPage, eldeza.class);
        intent.putExtra("SaveFile", saveFile);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        thisPage.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        return true;
    }

    // native调用：录像存到saveFile + ".mp4"，longVideo为可暂停的长视频，duration为最长秒数（0为默认）
    public static boolean takeVideo(String saveFile, int width, int height, boolean longVideo, int duration) {
        if (thisPage == null) {
            return false;
        }
        sVideoFile = saveFile;
        Intent intent = new Intent(thisPage, VideoRecorder.class);
        intent.putExtra("SaveFile", saveFile);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("longVideo", longVideo);
        intent.putExtra("duration", duration);
        thisPage.startActivityForResult(intent, REQUEST_TAKE_VIDEO);
        return true;
    }

    // native调用：显示考勤页，params为{"faceGroup":"11","interval":10}；布局完成后开始
    public static boolean beginAttendance(final String params) {
        if (thisPage == null) {
            return false;
        }
        // Inflated once; a repeated call reuses the overlay and only calls begin again with the
        // new params.
        if (sAttendance == null) {
            sAttendance = (ljAttendanceLayout) LayoutInflater.from(thisPage).inflate(R.layout.attendance, null);
            ContentViewManager.getInstance().addContentView(sAttendance, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), ZORDER_ATTENDANCE);
        }
        final ljAttendanceLayout attendance = sAttendance;
        // begin waits until the view has been laid out, and is skipped if endAttendance or another
        // call replaced sAttendance, or the page went away, in the meantime.
        attendance.post(new Runnable() {
            @Override
            public void run() {
                if (attendance == sAttendance && thisPage != null) {
                    attendance.begin(thisPage, params, sAttendanceListener);
                }
            }
        });
        return true;
    }

    // native调用：结束考勤，关掉摄像头，移除考勤页
    public static boolean endAttendance() {
        // Returns false when there is nothing to end, which makes the call from onDestroy harmless
        // when attendance never ran.
        if (sAttendance == null) {
            return false;
        }
        sAttendance.end();
        ContentViewManager.getInstance().delContentView(sAttendance);
        // Cleared so that the next beginAttendance inflates a fresh overlay.
        sAttendance = null;
        return true;
    }

    // 拍照/录像结果返回native：p1为1完成（附文件路径），0取消
    private static void returnCaptureResult(int id, boolean done, String file) {
        // Success sends p1 = 1 with the UTF-8 path; cancel or failure sends p1 = 0 with no buffer.
        if (done) {
            byte[] path = file.getBytes(StandardCharsets.UTF_8);
            Cocos2dxHelper.SendJavaReturnBuf(id, 1, 0, 0, path.length, path);
        } else {
            Cocos2dxHelper.SendJavaReturn(id, 0, 0, 0);
        }
    }

    // 文件选择：选中的文件路径以JSON数组返回给native，p1为1表示确定，0表示取消
    public static final int RETURN_FILE_PICKER = 6000;

    public static void openFilePicker(final int selectMode, final int maxNum, final String docFilter, final boolean selAudio) {
        if (thisPage == null) return;
        // Runs on the UI thread, since native calls may come from another thread; thisPage is read
        // again when the runnable runs.
        thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(thisPage, FilePickerActivity.class);
                intent.putExtra(FilePickerActivity.EXTRA_SELECT_MODE, selectMode);
                intent.putExtra(FilePickerActivity.EXTRA_MAX_MUN, maxNum);
                intent.putExtra(FilePickerActivity.EXTRA_DOC_FILTER, docFilter);
                intent.putExtra(FilePickerActivity.EXTRA_SEL_AUDIO, selAudio);
                thisPage.startActivityForResult(intent, RETURN_FILE_PICKER);
            }
        });
    }

    private void onFilePickerResult(int resultCode, Intent data) {
        ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(FilePickerActivity.KEY_RESULT);
        // Needs both RESULT_OK and a list; otherwise "[]" is sent with p1 = 0.
        boolean ok = resultCode == RESULT_OK && paths != null;
        // org.json writes "/" as "\/"; the replace turns ["\/sdcard\/a.pdf"] back into
        // ["/sdcard/a.pdf"].
        byte[] buf = new JSONArray(ok ? paths : new ArrayList<String>()).toString().replace("\\/", "/").getBytes(StandardCharsets.UTF_8);
        Cocos2dxHelper.SendJavaReturnBuf(RETURN_FILE_PICKER, ok ? 1 : 0, 0, 0, buf.length, buf);
    }

    // Camath拍照：path为照片保存的目录；Camath的"result"（路径的JSON数组，或demo/cancel）返回给native，p1为1表示确定，0表示取消
    public static final int RETURN_CAMATH = 6100;

    public static void openCamath(final String path) {
        if (thisPage == null) return;
        thisPage.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                thisPage.startActivityForResult(new Intent(thisPage, Camath.class).putExtra("path", path), RETURN_CAMATH);
            }
        });
    }

    private void onCamathResult(int resultCode, Intent data) {
        String result = data == null ? null : data.getStringExtra("result");
        // A missing result sends an empty buffer; p1 depends only on resultCode, so RESULT_OK with
        // no result still sends 1.
        byte[] buf = (result == null ? "" : result).getBytes(StandardCharsets.UTF_8);
        Cocos2dxHelper.SendJavaReturnBuf(RETURN_CAMATH, resultCode == RESULT_OK ? 1 : 0, 0, 0, buf.length, buf);
    }

    // 外部存储的根目录，末尾没有"/"
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getAppDocRootName() {
        return APP_DOC_ROOT_NAME;
    }

    public static String getAppSchemeName() {
        return APP_SCHEME_NAME;
    }

    // 应用的包名
    public static String getAppBundleID() {
        return APP_BUNDLE_ID;
    }

    // 屏幕的旋转角度：0/90/180/270
    public static int getLandScape() {
        if (thisPage == null) {
            return 0;
        }

        // Maps the Surface rotation constants to degrees; any other value falls through to 0.
        switch (thisPage.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    // 支付宝支付：native传入支付信息的JSON（signcontent，或parter、seller、privatekey、tradeno、productname、note、money、notifyurl），
    // 结果由ljZhiFuBaoActivity以30返回
    public static boolean payZhiFuBao(String json) {
        if (thisPage == null) {
            return false;
        }
        try {
            JSONObject info = new JSONObject(json);
            Intent intent = new Intent(thisPage, ljZhiFuBaoActivity.class);
            // Each key is copied into an extra of the same name: "money" is read as an int and
            // every other key as a string, e.g. {"money":100,"tradeno":"T1"} gives an int extra
            // 100 and a String extra "T1".
            for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equals("money")) {
                    intent.putExtra(key, info.getInt(key));
                } else {
                    intent.putExtra(key, info.getString(key));
                }
            }
            thisPage.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Malformed JSON, or a "money" value that is not a number, returns false without
            // starting payment.
            return false;
        }
    }

    // 网络自测界面：native调用，show为true时显示，false时关闭
    private View mTestNetworkView = null;

    public static boolean showTestNetworkView(final boolean show) {
        // Captured once, so the runnable works on this page even if thisPage changes before it
        // runs.
        final ljshell page = thisPage;
        if (page == null) {
            return false;
        }
        page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A repeated show or hide does nothing when the view is already in that state.
                if (show && page.mTestNetworkView == null) {
                    page.mTestNetworkView = ljTestNetworkView.createView(page);
                    ContentViewManager.getInstance().addContentView(page.mTestNetworkView, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT),
                            ContentViewManager.ZORDER_SPLASHVIEW);
                } else if (!show && page.mTestNetworkView != null) {
                    ContentViewManager.getInstance().delContentView(page.mTestNetworkView);
                    page.mTestNetworkView = null;
                }
            }
        });
        // Returns before the view is actually shown or removed, since that work runs later on the
        // UI thread.
        return true;
    }
}
