package com.lj.ljshell;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.Common.ljBeeSoundManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;
import com.lj.ljshell.digitalpen.DigitalPenApi;
import com.lj.ljshell.Test.ljTestNetworkView;
import com.lj.ljshell.payment.ljZhiFuBaoActivity;
import com.lj.ljshell.push.checkSystemNotification;
import com.lj.ljshell.push.ljPushService;
import com.lj.ljshell.system.SystemPermission;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

// 主界面：游戏的外壳，负责初始化各个管理器，并给各模块提供全局信息
public class ljshell extends Activity {
    public static ljshell thisPage = null;
    private ljPushService mPushService = null;

    private static final String APP_BUNDLE_ID = "com.lj.ljshell";       // 与AndroidManifest的package一致
    private static final String APP_DOC_ROOT_NAME = "ljshell";      // 外部存储下的文档根目录
    private static final String APP_SCHEME_NAME = "ljshell";        // 文档根目录下本应用的目录

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisPage = this;

        ContentViewManager.getInstance().init(this);
        ljGlobalScreenOrientation.getInstance().init(this);
        ljBeeSoundManager.getInstance().init(this);
        DigitalPenApi.setApplicationContext(getApplicationContext());
        new checkSystemNotification().check(this);
        mPushService = new ljPushService();
        mPushService.runService(this);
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
            boolean all = permissions.length > 0;
            JSONArray detail = new JSONArray();
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                all &= granted;
                detail.put(new JSONObject().put("permissionkey", SystemPermission.convertSysPermissionToLocalPermission(permissions[i])).put("result", granted));
            }
            JSONObject ret = new JSONObject().put("authname", requestCode).put("permission", all).put("detail", detail);
            SystemPermission.RequirePermission.returnRequireValue(requestCode, ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        if (thisPage == this) {
            ContentViewManager.getInstance().destroy();
            thisPage = null;
        }
        super.onDestroy();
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
            return false;
        }
    }

    // 网络自测界面：native调用，show为true时显示，false时关闭
    private View mTestNetworkView = null;

    public static boolean showTestNetworkView(final boolean show) {
        final ljshell page = thisPage;
        if (page == null) {
            return false;
        }
        page.runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
        return true;
    }
}
