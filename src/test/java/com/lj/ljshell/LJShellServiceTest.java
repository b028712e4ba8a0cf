/*
 * Robolectric tests of LJShellService talking to an in-process NoticeServer. setUp registers a
 * home launcher so badge broadcasts resolve. start() writes the share files for user 10001, starts
 * ljshell, checks that it asked for LJShellService, and builds the service from that intent.
 * await() polls server frames, waitFor() polls a condition, and both idle the main looper between
 * tries so the service's main-thread handlers run. notification(), badge() and command() read the
 * posted notification, read the last badge broadcast and send SERVICERECEIVER commands. Tests
 * cover login and ping, reconnects, notifications with ack and persistence, receiver registration,
 * foreground clearing, logout and a rejected token.
 */
package com.lj.ljshell;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;

import org.cocos2dx.host.NoticeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LJShellServiceTest {
    private Application app;
    /**
     * Receives the frames the service sends and pushes messages to it; it accepts token-1.
     */
    private NoticeServer server;
    private File share;
    private ActivityController<ljshell> controller;
    private LJShellService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Marks external storage as mounted so the share files under it can be written and read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 桌面：ShortcutBadger的角标广播发给它
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "test.launcher";
        launcher.activityInfo.name = "test.launcher.Home";
        // Both the home query and the badge action resolve to the same test.launcher activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        server = new NoticeServer("token-1");
        share = new File(Environment.getExternalStorageDirectory(), "ljshell/share");
    }

    /** ljshell starts as the app does; its push service asks for LJShellService, which starts here. */
    private void start(String token) throws Exception {
        // Account 10001 with the given token; a later test rewrites these files with token-1 and 2
        // to bring about a new login.
        server.writeShareFiles(share, 10001, token, 1);
        controller = Robolectric.buildActivity(ljshell.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric only records the start request, so the service is created here from the
        // intent ljshell actually sent.
        assertEquals(LJShellService.class.getName(), intent.getComponent().getClassName());
        service = Robolectric.buildService(LJShellService.class, intent).create().get();
    }

    @After
    public void tearDown() {
        // service stays null when start() failed before the service was built.
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Returns the first matching frame, or null once ms has passed; each try waits at most 50 ms
     * on the server.
     */
    private String await(String cmd, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        String frame = null;
        while (frame == null && System.currentTimeMillis() < end) {
            frame = server.await(cmd, 50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return frame;
    }

    private void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 200 × 50 ms = 10 s, then asserts, so a timeout fails the test with an assertion.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private int badge() {
        // Scans every broadcast and keeps the last badge count, so counts 1 then 2 yield 2; -1
        // means none was sent.
        int badge = -1;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")) {
                badge = intent.getIntExtra("badge_count", -1);
            }
        }
        return badge;
    }

    private void command(String cmd, int param1, String str) {
        // setPackage keeps the broadcast inside this app, where the service's receiver listens.
        app.sendBroadcast(new Intent("com.lj.ljshell.SERVICERECEIVER").putExtra("cmd", cmd).putExtra("param1", param1)
                .putExtra("str", str).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInAndPingsWhenIdle() throws Exception {
        start("token-1");
        // A frame is the command name, a space, then the JSON body.
        assertEquals("User.Login {\"token\":\"token-1\",\"device_id\":4,\"device_name\":\"console\",\"version\":1}",
                await("User.Login", 8000));
        // With no traffic a Ping must arrive within 12 s, and the connection must stay open.
        assertNotNull(await("Ping", 12000));
        assertNull(server.await("closed", 10));

        // 发现服务的回复缺了端口：断开后重连，服务线程不会就此停下
        server.send("Discovery.QueryServerAckS", "{\"host\":\"127.0.0.1\"}");
        // A fresh login frame shows the service reconnected after dropping the connection.
        assertNotNull(await("User.Login", 8000));
    }

    @Test
    public void notificationIsShownSavedAckedAndBadged() throws Exception {
        start("token-1");
        assertNotNull(await("User.Login", 8000));
        controller.pause().resume();   // 回到前台：通知很快就显示
        // Push for app 3001 from sender 20001 with badge 1 and callback id c1.
        server.send("Push.Notification", "{\"app_id\":3001,\"sub_id\":0,\"ts\":100,\"from\":20001,\"badge\":1,\"msg\":\"hello\",\"cb_id\":\"c1\"}");
        // The ack echoes only the cb_id.
        assertEquals("Push.NotificationAckC {\"cb_id\":\"c1\"}", await("Push.NotificationAckC", 8000));
        waitFor(() -> notification() != null && badge() == 1);
        assertEquals("小明发来一条作业消息", notification().tickerText.toString());
        assertEquals("您有1条新消息", notification().extras.getString(Notification.EXTRA_TEXT));
        // The message is persisted under the user's folder in the share directory.
        String notice = new String(Files.readAllBytes(new File(share, "user/10001/Notice.json").toPath()), "UTF-8");
        assertTrue(notice, notice.contains("\"msg\":\"hello\""));

        // 没有applist.json、没有发送者的应用：用默认名字，服务不会因此停下
        new File(share, "user/10001/applist.json").delete();
        server.send("Push.Notification", "{\"app_id\":4000,\"badge\":1,\"msg\":\"x\"}");
        waitFor(() -> "乐教推送有一条新消息".equals(String.valueOf(notification().tickerText)));
        // The unread count accumulates across pushes: the second push makes the text count 2 and
        // the badge 2.
        assertEquals("您有2条新消息", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, badge());
    }

    @Test
    public void serviceCommands() throws Exception {
        start("token-1");
        assertNotNull(await("User.Login", 8000));
        final List<Intent> got = new ArrayList<Intent>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("test.NOTICE"));
        // After RegisterNotice, pushes for app 3001 go to test.NOTICE as a broadcast with msg and
        // badge extras, and no notification is posted.
        command("RegisterNotice", 3001, "test.NOTICE");
        command("ForeGround", 0, null);
        server.send("Push.Notification", "{\"app_id\":3001,\"from\":20001,\"badge\":3,\"msg\":\"hi\"}");
        waitFor(() -> got.size() == 1);
        assertEquals("hi", got.get(0).getStringExtra("msg"));
        assertEquals(3, got.get(0).getIntExtra("badge", 0));
        assertNull(notification());

        // Once unregistered, the same app's push falls back to a notification and the receiver
        // gets nothing more.
        command("UnregisterNotice", 3001, null);
        server.send("Push.Notification", "{\"app_id\":3001,\"from\":20001,\"badge\":1,\"msg\":\"again\"}");
        waitFor(() -> notification() != null);
        assertEquals(1, got.size());
        // ForeGround removes the shown notification and resets the badge to 0.
        command("ForeGround", 0, null);
        assertNull(notification());
        assertEquals(0, badge());

        // Logout closes the connection; Logined makes the service log in again.
        command("Logout", 0, null);
        assertNotNull(await("closed", 3000));
        command("Logined", 0, null);
        assertNotNull(await("User.Login", 3000));
    }

    @Test
    public void anotherDeviceLoggedInStopsUntilTheNextLogin() throws Exception {
        // The server expects token-1, so logging in with token-0 makes the service stop retrying;
        // no second login arrives within 3 s.
        start("token-0");
        assertNotNull(await("User.Login", 8000));
        assertNull(await("User.Login", 3000));
        server.writeShareFiles(share, 10001, "token-1", 2);
        // New share files with the accepted token bring a login without waiting for a close.
        assertTrue(await("User.Login", 5000).contains("\"token\":\"token-1\""));
        assertNull(await("closed", 2000));
    }
}
