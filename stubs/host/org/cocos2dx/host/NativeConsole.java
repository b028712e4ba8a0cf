// Stand-in for the game's native side (the Cocos2d-x engine and game, not in this repository): the start of the app.
// It launches the launcher activity com.lj.ljshell.ljshell under Robolectric and reads commands from standard input,
// one a line, calling the app's public static methods as the native side does through JNI (see README).
package org.cocos2dx.host;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lj.ljshell.ljshell;
import com.lj.nativeview.ljNativeView;
import com.lj.nativeview.ljNativeViewMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for HTTPS stand-ins (Conscrypt breaks its EC setup)
public class NativeConsole {
    /** Where the app's log goes; the logcat stand-in (stubs/host/logcat) prints this file. */
    public static final String LOGCAT_FILE = "target/logcat.log";
    private static final String EOF = "\u0000eof";

    /** One running activity, with the one that started it for a result. */
    private static class Running {
        final ActivityController<? extends Activity> controller;
        final Running caller;
        final int requestCode;
        final Intent intent;

        Running(ActivityController<? extends Activity> controller, Running caller, int requestCode, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Running> mActivities = new ArrayList<Running>();
    private final List<Service> mServices = new ArrayList<Service>();
    private ShadowActivity.PermissionsRequest mAnswered;
    private static final int PUSH_UID = 10001;
    private NoticeServer mNotice;
    private int mLastLoginTime = 1000;
    private android.app.Notification mLastNotice;
    private int mBroadcastsSeen;
    private int mToasts = 0;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        org.junit.runner.Result result = JUnitCore.runClasses(NativeConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("console failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = new PrintStream(new FileOutputStream(LOGCAT_FILE, false), true, "UTF-8");
        start();

        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.put(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(EOF);
            }
        }, "console-stdin");
        reader.setDaemon(true);
        reader.start();

        System.out.println("ljshell started; type a command (see README), or quit");
        while (true) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) {
                step(50);
                continue;
            }
            line = line.trim();
            if (line.equals(EOF) || line.equals("quit")) {
                break;
            }
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                String out = command(line);
                step(0);
                if (out != null) {
                    System.out.println(out);
                }
            } catch (Throwable e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("error: " + cause);
            }
        }
        step(0);
    }

    /** Creates the launcher activity as Android does when the app starts. */
    private void start() throws Exception {
        BlePenStandIn.start(RuntimeEnvironment.getApplication());
        PenUpdateServer.start();
        // -Dljshell.notifications=off: 通知被用户关掉的手机
        shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(!"off".equals(System.getProperty("ljshell.notifications")));
        startNoticeServer();
        LanvatiaServer.start();
        ShadowTestNetworkView.serveLocalSite();
        com.altemex.server.OralEvalServers.start();
        DeviceCamera.install();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        mActivities.add(new Running(Robolectric.buildActivity(ljshell.class).setup(), null, 0, null));
        step(0);
    }

    /** The push service's server on 127.0.0.1, and the files the native side leaves for the service, pointing there. */
    private void startNoticeServer() {
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            mNotice = new NoticeServer("token-" + PUSH_UID);
            // 桌面（launcher）：ShortcutBadger把角标数广播给它
            android.content.pm.ResolveInfo launcher = new android.content.pm.ResolveInfo();
            launcher.activityInfo = new android.content.pm.ActivityInfo();
            launcher.activityInfo.packageName = "org.cocos2dx.host.launcher";
            launcher.activityInfo.name = "org.cocos2dx.host.launcher.Launcher";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
            writeShareFiles();
        } catch (Exception e) {
            System.out.println("notice server failed: " + e);
        }
    }

    private void writeShareFiles() throws Exception {
        java.io.File share = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                ljshell.getAppDocRootName() + "/share");
        mNotice.writeShareFiles(share, PUSH_UID, mNotice.getToken(), ++mLastLoginTime);
    }

    /** Push server and service commands (README). */
    private String push(String verb, String rest) throws Exception {
        if (verb.equals("push")) {
            return mNotice.send("Push.Notification", rest);
        } else if (verb.equals("netclose")) {
            return mNotice.send("Net.Close", "{}");
        } else if (verb.equals("redirect")) {
            return mNotice.send("Discovery.QueryServerAckS", "{\"host\":\"127.0.0.1\",\"port\":" + mNotice.getPort() + "}");
        } else if (verb.equals("kick")) {
            mNotice.kick();
        } else if (verb.equals("relogin")) {
            writeShareFiles();
            return "relogin: ShareSettings.json has the new session, lastlogintime " + mLastLoginTime;
        } else {
            // service <cmd> [param1 [param2 [str]]]：应用的其他部分发给LJShellService的命令
            String[] args = rest.split("\\s+");
            Intent intent = new Intent("com.lj.ljshell.SERVICERECEIVER").putExtra("cmd", args[0]);
            intent.putExtra("param1", args.length > 1 ? Integer.parseInt(args[1]) : 0);
            intent.putExtra("param2", args.length > 2 ? Integer.parseInt(args[2]) : 0);
            if (args.length > 3) {
                intent.putExtra("str", args[3]);
            }
            RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage(ljshell.getAppBundleID()));
        }
        return verb + " " + rest;
    }

    /** Prints what the app shows outside its window: the system notification and the launcher's badge. */
    private void printNotices() {
        android.app.NotificationManager manager = (android.app.NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> all = shadowOf(manager).getAllNotifications();
        android.app.Notification last = all.isEmpty() ? null : all.get(all.size() - 1);
        if (last != mLastNotice) {
            mLastNotice = last;
            System.out.println(last == null ? "notification: none" : "notification: " + last.tickerText
                    + " | " + last.extras.get(android.app.Notification.EXTRA_TITLE) + " | " + last.extras.get(android.app.Notification.EXTRA_TEXT));
        }
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (; mBroadcastsSeen < broadcasts.size(); mBroadcastsSeen++) {
            Intent intent = broadcasts.get(mBroadcastsSeen);
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                System.out.println("badge " + intent.getIntExtra("badge_count", 0));
            }
        }
    }

    private Activity top() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1).controller.get();
    }

    /** Runs the main looper for ms milliseconds of its clock, then does what Android does for the app's requests. */
    private void step(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                Running running = mActivities.get(i);
                ShadowActivity shadow = shadowOf(running.controller.get());
                ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
                if (forResult != null) {
                    // 同一次启动也记在应用的列表里：取走它，免得再启动一次
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    // 同一个Intent也记在应用的启动列表里：只启动一次
                    Intent same = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                    if (same != null && same.filterEquals(forResult.intent)) {
                        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                    }
                    changed |= launch(forResult.intent, running, forResult.requestCode);
                }
                if (running.controller.get().isFinishing()) {
                    finish(running);
                    changed = true;
                    break;
                }
            }
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                changed |= launch(intent, null, -1);
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                changed |= startService(service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        printNotices();
        printToast();
    }

    /** Prints a Toast the app has just shown (its text, or the text of its own view). */
    private void printToast() {
        if (org.robolectric.shadows.ShadowToast.shownToastCount() == mToasts) {
            return;
        }
        mToasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        String text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (text == null && toast.getView() instanceof ViewGroup && ((ViewGroup) toast.getView()).getChildAt(0) instanceof TextView) {
            text = ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
        }
        System.out.println("toast " + text);
    }

    private Class<?> componentClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private boolean launch(Intent intent, Running caller, int requestCode) {
        Class<?> cls = componentClass(intent);
        if (cls == null || !Activity.class.isAssignableFrom(cls)) {
            // 系统的页面（设置等）：这里只记下来
            System.out.println("started " + intent);
            return false;
        }
        System.out.println("started activity " + cls.getName());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup();
        mActivities.add(new Running(controller, caller, requestCode, intent));
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean startService(Intent intent) {
        Class<?> cls = componentClass(intent);
        if (cls == null || !Service.class.isAssignableFrom(cls)) {
            System.out.println("started " + intent);
            return false;
        }
        for (Service service : mServices) {
            if (service.getClass() == cls) {
                service.onStartCommand(intent, 0, 1);
                return true;
            }
        }
        System.out.println("started service " + cls.getName());
        Service service = Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1).get();
        mServices.add(service);
        return true;
    }

    /** An activity has finished: it goes away and its result goes back to its caller. */
    private void finish(Running running) {
        ShadowActivity shadow = shadowOf(running.controller.get());
        mActivities.remove(running);
        running.controller.pause().stop().destroy();
        System.out.println("finished activity " + running.controller.get().getClass().getName()
                + " result " + shadow.getResultCode()
                + (shadow.getResultIntent() != null ? " " + shadow.getResultIntent().getExtras() : ""));
        if (running.caller != null && running.requestCode >= 0 && mActivities.contains(running.caller)) {
            Intent request = new Intent(running.intent);
            shadowOf(running.caller.controller.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        }
    }

    private String command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String verb = parts[0];
        String rest = parts.length > 1 ? parts[1] : "";
        if (verb.equals("click")) {
            View view = findView(rest);
            view = clickable(view);
            if (view == null) {
                return "error: no clickable view " + rest;
            }
            view.performClick();
            return "clicked " + rest;
        } else if (verb.equals("text")) {
            String[] args = rest.split("\\s+", 2);
            View view = findView(args[0]);
            if (!(view instanceof TextView)) {
                return "error: no text view " + args[0];
            }
            ((TextView) view).setText(args.length > 1 ? args[1] : "");
            return "text " + args[0];
        } else if (verb.equals("tap")) {
            String[] xy = rest.trim().split("\\s+");
            View root = top().getWindow().getDecorView();
            long now = SystemClock.uptimeMillis();
            for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
                root.dispatchTouchEvent(event);
                event.recycle();
            }
            return "tapped " + rest.trim();
        } else if (verb.equals("press") || verb.equals("release")) {
            // 按住/松开一个view（长按录像等）
            View view = findView(rest.trim());
            if (view == null) {
                return "error: no view " + rest;
            }
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, verb.equals("press")
                    ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 1, 1, 0));
            return (verb.equals("press") ? "pressed " : "released ") + rest.trim();
        } else if (verb.equals("back")) {
            Activity top = top();
            if (top != null) {
                // 按键事件：先到 onKeyDown/onKeyUp，没有处理时才是 onBackPressed
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
            return "back";
        } else if (verb.equals("wait")) {
            long ms = Long.parseLong(rest.trim());
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) {
                Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
                step(50);
            }
            return "waited " + ms;
        } else if (verb.equals("shot")) {
            return shot(rest.trim());
        } else if (verb.equals("pen")) {
            return BlePenStandIn.command(rest);
        } else if (verb.equals("ota")) {
            return PenUpdateServer.command(rest);
        } else if (verb.matches("push|netclose|redirect|kick|relogin|service")) {
            return push(verb, rest);
        } else if (verb.equals("grant") || verb.equals("deny")) {
            return answerPermissions(verb.equals("grant"), rest.trim());
        } else if (verb.equals("mic")) {
            String[] args = rest.trim().split("\\s+");
            Microphone.play(Microphone.voice(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8000));
            return "mic " + rest.trim();
        } else if (verb.equals("put")) {
            // 像 adb push：把本机文件放到设备的SD卡上（目标为SD卡下的相对路径）
            String[] args = rest.split("\\s+", 2);
            File dest = new File(Environment.getExternalStorageDirectory(), args[1]);
            dest.getParentFile().mkdirs();
            Files.copy(new File(args[0]).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return "put " + dest;
        } else if (verb.equals("list") || verb.equals("item")) {
            return item(verb, rest.trim().split("\\s+"));
        }
        return call(verb, rest);
    }

    /**
     * Answers the system permission dialog as a user would: "grant camera" grants the named keys (or Android names; all
     * when none is named) and denies the others of the request, "deny" the other way round.
     */
    private String answerPermissions(boolean grant, String keys) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == mAnswered) {
            return "error: no permission dialog";
        }
        mAnswered = request;
        List<String> named = java.util.Arrays.asList(keys.isEmpty() ? new String[0] : keys.split("\\s+"));
        String[] perms = request.requestedPermissions;
        int[] results = new int[perms.length];
        StringBuilder out = new StringBuilder("answered " + request.requestCode);
        for (int i = 0; i < perms.length; i++) {
            boolean granted = grant == (named.isEmpty() || named.contains(perms[i])
                    || named.contains(com.lj.ljshell.system.SystemPermission.convertSysPermissionToLocalPermission(perms[i])));
            if (granted) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms[i]);
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(perms[i]);
            }
            results[i] = granted ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED;
            out.append(' ').append(perms[i]).append(granted ? "=granted" : "=denied");
        }
        // 和Android一样，把权限页面的结果交回给页面：这也结束它"正在请求"的状态，后面的请求才会弹出
        Intent answer = new Intent().putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(top).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        return out.toString();
    }

    /** A view by its id name in the app's resources, or a native view by its id (button_1, ...). */
    private View findView(String name) {
        ljNativeView nativeView = ljNativeViewMgr.getNativeViewFromID(name);
        if (nativeView != null) {
            return nativeView.getView();
        }
        Activity top = top();
        if (top == null) {
            return null;
        }
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        return id == 0 ? null : top.getWindow().getDecorView().findViewById(id);
    }

    /** "list <id>" prints the rows of a list or grid; "item <id> <n>" clicks its n-th row (0 is the first). */
    private String item(String verb, String[] args) {
        View view = findView(args[0]);
        if (!(view instanceof AdapterView)) {
            return "error: no list " + args[0];
        }
        AdapterView<?> list = (AdapterView<?>) view;
        Adapter adapter = list.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        StringBuilder sb = new StringBuilder();
        if (verb.equals("item") && Integer.parseInt(args[1]) >= count) {
            return "error: no item " + args[1] + " in " + args[0];
        }
        for (int i = 0; i < count; i++) {
            int n = verb.equals("list") ? i : Integer.parseInt(args[1]);
            View row = list.getChildAt(n - list.getFirstVisiblePosition());
            if (row == null) {
                row = adapter.getView(n, null, list);
            }
            if (verb.equals("item")) {
                if (row.hasOnClickListeners()) {
                    row.performClick();
                } else {
                    list.performItemClick(row, n, adapter.getItemId(n));
                }
                return "clicked item " + n + " " + rowText(row);
            }
            sb.append(sb.length() > 0 ? "\n" : "").append(i).append(": ").append(rowText(row));
        }
        return sb.length() > 0 ? sb.toString() : "empty " + args[0];
    }

    private static String rowText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = group.getChildAt(i).getVisibility() == View.VISIBLE ? rowText(group.getChildAt(i)) : "";
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }

    private static View clickable(View view) {
        if (view == null || view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = clickable(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
            return null;
        }
        return view.isClickable() ? view : null;
    }

    private String shot(String file) throws Exception {
        Activity top = top();
        View root = top.getWindow().getDecorView();
        int width = top.getResources().getDisplayMetrics().widthPixels;
        int height = top.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return "shot " + file + " " + width + "x" + height;
    }

    /**
     * "pkg.Class.method [args]" calls a public static method; "pkg.Class.getInstance().method [args]" first calls the
     * zero-argument methods written with "()" and then the last one on what they returned.
     */
    private String call(String target, String json) throws Exception {
        String[] names = target.split("\\.");
        Class<?> cls = null;
        int next = 0;
        for (int i = names.length - 1; i > 0 && cls == null; i--) {
            try {
                cls = Class.forName(join(names, 0, i));
                next = i;
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null) {
            return "error: no class in " + target;
        }
        // 内部类：Outer.Inner
        while (next < names.length - 1 && !names[next].endsWith("()")) {
            try {
                cls = Class.forName(cls.getName() + "$" + names[next]);
                next++;
            } catch (ClassNotFoundException e) {
                break;
            }
        }
        JSONArray args = new JSONArray(json.isEmpty() ? "[]" : json);
        Object self = null;
        for (int i = next; i < names.length; i++) {
            boolean last = i == names.length - 1;
            String name = names[i].endsWith("()") ? names[i].substring(0, names[i].length() - 2) : names[i];
            Method method = find(cls, name, last ? args.length() : 0, self == null);
            if (method == null && last && self == null && args.length() == 0) {
                // 静态成员：打印它的值
                try {
                    return "= " + cls.getField(name).get(null);
                } catch (NoSuchFieldException e) {
                    method = null;
                }
            }
            if (method == null) {
                return "error: no method " + name + " with " + (last ? args.length() : 0) + " arguments in " + cls.getName();
            }
            method.setAccessible(true);
            Object result = method.invoke(self, last ? convert(method.getParameterTypes(), args) : new Object[0]);
            if (last) {
                return "= " + result;
            }
            self = result;
            if (self == null) {
                return "error: " + name + "() returned null";
            }
            cls = self.getClass();
        }
        return null;
    }

    private static String join(String[] names, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(names[i]);
        }
        return sb.toString();
    }

    private static Method find(Class<?> cls, String name, int count, boolean isStatic) {
        for (Method method : cls.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == count
                    && (!isStatic || Modifier.isStatic(method.getModifiers()))) {
                return method;
            }
        }
        return null;
    }

    /** JSON values to the method's parameter types; null for a Context or an Activity is the running activity. */
    private Object[] convert(Class<?>[] types, JSONArray args) throws Exception {
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args.isNull(i) ? null : args.get(i);
            Class<?> type = types[i];
            if (arg == null) {
                values[i] = Context.class.isAssignableFrom(type) ? top() : null;
            } else if (type == int.class || type == Integer.class) {
                values[i] = args.getInt(i);
            } else if (type == long.class || type == Long.class) {
                values[i] = args.getLong(i);
            } else if (type == float.class || type == Float.class) {
                values[i] = (float) args.getDouble(i);
            } else if (type == double.class || type == Double.class) {
                values[i] = args.getDouble(i);
            } else if (type == boolean.class || type == Boolean.class) {
                values[i] = args.getBoolean(i);
            } else if (type == String.class) {
                values[i] = arg.toString();
            } else if (type == byte[].class) {
                values[i] = arg.toString().getBytes("UTF-8");
            } else if (type == java.util.Map.class && arg instanceof JSONObject) {
                java.util.Map<String, String> map = new java.util.HashMap<String, String>();
                for (java.util.Iterator<String> keys = ((JSONObject) arg).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, ((JSONObject) arg).getString(key));
                }
                values[i] = map;
            } else if (type == JSONObject.class || type == JSONArray.class) {
                values[i] = arg;
            } else {
                values[i] = arg;
            }
        }
        return values;
    }
}
