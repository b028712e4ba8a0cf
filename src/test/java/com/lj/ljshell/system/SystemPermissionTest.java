/*
 * Exercises SystemPermission's query, require and settings-page helpers against a built ljshell
 * activity. query maps each named key to whether it is granted. require answers with a single 4000
 * return right away when every key is granted or unsupported; otherwise it asks the system through
 * the activity and answers from onRequestPermissionsResult, using the same request code. The page
 * helpers are checked by the action or component of the intent they start. setUp drains the
 * startup returns so that only4000 can demand exactly one return.
 */
package com.lj.ljshell.system;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemPermissionTest {
    private ljshell activity;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ljshell.class).setup().get();
        Cocos2dxHelper.takeReturns();
    }

    /**
     * Requires exactly one return with id 4000 and gives its p1 and its text joined by a space,
     * e.g. "5 {...}" when require was called with 5.
     */
    private String only4000() {
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        assertEquals(1, returns.size());
        assertEquals(4000, returns.get(0).id);
        return returns.get(0).p1 + " " + returns.get(0).text;
    }

    @Test
    public void queryAnswersWhatIsGranted() {
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        assertEquals("{\"camera\":true,\"record_audio\":false,\"nosuch\":false}",
                SystemPermission.QueryPermission.query("{\"query\":[\"camera\",\"record_audio\",\"nosuch\"]}"));
        // Input that is not JSON gives an empty object instead of an error.
        assertEquals("{}", SystemPermission.QueryPermission.query("not json"));
    }

    @Test
    public void requireAnswersAtOnceWhenGrantedOrUnsupported() {
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        // Camera is already granted, so the answer comes at once with authname equal to the id and
        // permission true.
        SystemPermission.RequirePermission.require(5, "{\"require\":[{\"permissionkey\":\"camera\"}]}");
        assertEquals("5 {\"authname\":5,\"permission\":true,\"detail\":[{\"permissionkey\":\"camera\",\"result\":true}]}", only4000());
        // The bluetooth key is expected to come back as false right away, which also makes the
        // overall permission false.
        SystemPermission.RequirePermission.require(6, "{\"require\":[{\"permissionkey\":\"bluetooth\"}]}");
        assertEquals("6 {\"authname\":6,\"permission\":false,\"detail\":[{\"permissionkey\":\"bluetooth\",\"result\":false}]}", only4000());
        // Neither call made the activity ask the system for a permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requireAnswersAfterTheDialog() {
        // Neither key is granted, so nothing is returned until the dialog result arrives.
        SystemPermission.RequirePermission.require(7, "{\"require\":[{\"permissionkey\":\"camera\"},{\"permissionkey\":\"record_audio\"}]}");
        assertTrue(Cocos2dxHelper.takeReturns().isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        // The result array gives 0 (PERMISSION_GRANTED) for camera and -1 (PERMISSION_DENIED) for
        // record_audio; one denial makes the overall permission false.
        activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{0, -1});
        assertEquals("7 {\"authname\":7,\"permission\":false,\"detail\":[{\"permissionkey\":\"camera\",\"result\":true},"
                + "{\"permissionkey\":\"record_audio\",\"result\":false}]}", only4000());
    }

    @Test
    public void settingsPages() {
        // A null page name opens the general settings.
        SystemPermission.PermissionPage.gotoPage(null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        SystemPermission.PermissionPage.gotoPage("system_location");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        SystemPermission.PermissionPage.gotoPage("system_notification");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The app details page is aimed at this app through its package: URI.
        assertEquals("package:com.lj.ljshell", intent.getDataString());
        SystemPermission.PermissionPage.gotoRequestInstallPackagesPage();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

        // 华为手机：装了权限管理就去它的页面
        ShadowBuild.setManufacturer("HUAWEI");
        // With this manufacturer set but its manager package not installed, a camera request still
        // falls back to the general settings.
        SystemPermission.PermissionPage.gotoPage("camera");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.systemmanager";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Once that package is installed, the intent targets the manager's activity by class name
        // instead.
        SystemPermission.PermissionPage.gotoPage("camera");
        assertEquals("com.huawei.permissionmanager.ui.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
