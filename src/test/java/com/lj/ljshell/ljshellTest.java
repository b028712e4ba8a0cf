/*
 * Exercises the main ljshell activity under Robolectric. It checks that the activity registers
 * itself as the current page and puts the overlay root under the content view. It checks that
 * system broadcasts reach the native side as JSON returns, that the beep sound plays, and that
 * accelerometer events set the screen degree. It also checks that ljLog filters by level and
 * writes to a file. Each test gets a freshly built activity; setUp adds an accelerometer first,
 * then drains the returns queued during startup so the counts seen later come only from what the
 * test itself triggers.
 */
package com.lj.ljshell;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.Common.ljBeeSoundManager;
import com.lj.ljshell.Common.ljGlobalScreenOrientation;
import com.lj.ljshell.Common.ljLog;
import com.lj.ljshell.Common.ljSystemBroadcastReceiver;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljshellTest {
    /**
     * The activity built in setUp, new for each test.
     */
    private ljshell mActivity;

    @Before
    public void setUp() {
        // 方向传感器要在界面初始化前存在
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService("sensor"));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        mActivity = Robolectric.buildActivity(ljshell.class).setup().get();
        // Drops the returns queued while the activity started, so tests can assert exact return
        // counts.
        Cocos2dxHelper.takeReturns();
    }

    @Test
    public void startsWithTheOverlayRootAndTheCurrentActivity() {
        assertSame(mActivity, ljshell.thisPage);
        assertSame(mActivity, LJApplication.CurrentActivity);
        // The root that ContentViewManager manages must sit directly under the window's
        // android.R.id.content view.
        assertSame(mActivity.getWindow().getDecorView().findViewById(android.R.id.content),
                ContentViewManager.getInstance().getRoot().getParent());
    }

    @Test
    public void systemBroadcastsGoBothWays() throws Exception {
        ljSystemBroadcastReceiver.AddSystemBroadcastReceiver("com.lj.test.ACTION");
        ljSystemBroadcastReceiver.SendSystemBroadcast("com.lj.test.ACTION", "{\"score\":90,\"name\":\"lj\"}");
        // An empty payload still yields a return, with an empty result object.
        ljSystemBroadcastReceiver.SendSystemBroadcast("com.lj.test.ACTION", "");
        // No receiver is registered for this action, so it produces no return; that is why two
        // returns are expected, not three.
        ljSystemBroadcastReceiver.SendSystemBroadcast("com.lj.test.OTHER", "{\"a\":1}");
        // Broadcast delivery goes through the main looper, so it is idled before the returns are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        assertEquals(2, returns.size());
        assertEquals(20000, returns.get(0).id);
        JSONObject first = new JSONObject(returns.get(0).text);
        assertEquals("com.lj.test.ACTION", first.getString("action"));
        assertEquals("90", first.getJSONObject("result").getString("score"));
        assertEquals("lj", first.getJSONObject("result").getString("name"));
        assertEquals("{\"action\":\"com.lj.test.ACTION\",\"result\":{}}", returns.get(1).text);

        // Once the receiver is removed, the same action yields no return at all.
        ljSystemBroadcastReceiver.RemoveSystemBroadcastReceiver("com.lj.test.ACTION");
        ljSystemBroadcastReceiver.SendSystemBroadcast("com.lj.test.ACTION", "{\"a\":1}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Cocos2dxHelper.takeReturns().isEmpty());
    }

    @Test
    public void beepsAndFollowsTheScreenDegree() throws Exception {
        // Runs the work posted during activity startup before the beep is requested.
        shadowOf(Looper.getMainLooper()).idle();
        ljBeeSoundManager.getInstance().playBeeSound();
        // mSoundPool is private, so it is read by reflection to reach its Robolectric shadow and
        // ask which resource was played.
        Field pool = ljBeeSoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool sound = shadowOf((android.media.SoundPool) pool.get(ljBeeSoundManager.getInstance()));
        assertTrue(sound.wasResourcePlayed(R.raw.di));

        // 设备横放：重力沿x轴
        SensorManager sensors = (SensorManager) mActivity.getSystemService("sensor");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{9.8f, 0f, 0f}).build());
        // A reading of {9.8, 0, 0} on the accelerometer is expected to give a screen degree of
        // 270.
        assertEquals(270, ljGlobalScreenOrientation.getInstance().getScreenDegree());
    }

    @Test
    public void logsByLevelAndToFile() throws Exception {
        new File("target").mkdirs();
        // Robolectric's log output goes to target/logcat.log, replacing any earlier file, with
        // autoflush on; clear drops the entries logged before this point.
        ShadowLog.stream = new PrintStream(new FileOutputStream("target/logcat.log", false), true, "UTF-8");
        ShadowLog.clear();
        // At level 2, info and debug are dropped and error is kept; raising the level to 3 lets
        // the warning through.
        ljLog.setLogLevel(2);
        ljLog.i("hidden info");
        ljLog.d("hidden debug");
        ljLog.e("shown error");
        ljLog.setLogLevel(3);   // 调试级别：全部显示
        ljLog.w("shown warning");
        ljLog.setLogLevel(0);
        // 其他线程（推送、录音等）也会写日志，只看这几条
        List<ShadowLog.LogItem> logs = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Keeps only the four messages this test wrote, since log lines from other threads are
            // mixed in.
            if (String.valueOf(item.msg).matches("(hidden|shown) (info|debug|error|warning)")) logs.add(item);
        }
        // Only the error logged at level 2 and the warning logged at level 3 remain; the info and
        // debug lines were suppressed.
        assertEquals(2, logs.size());
        assertEquals(Log.ERROR, logs.get(0).type);
        assertEquals("shown error", logs.get(0).msg);
        assertEquals("shown warning", logs.get(1).msg);

        ljLog.enableLogToFile(true);
        // Enabling file logging a second time in a row must not stop the next line from reaching
        // the file.
        ljLog.enableLogToFile(true);
        ljLog.w("to the file");
        File log = new File(Environment.getExternalStorageDirectory(), "ljshell/ljshell/tmp/log/log.log");
        // The line can reach the file after w returns, so the file is polled instead of read once.
        String text = waitForLine(log, "to the file");
        assertTrue(text, text.contains("to the file"));

        // 没有别的日志时关掉写文件也要立即返回；再打开又写进文件
        Thread disable = new Thread(() -> ljLog.enableLogToFile(false));
        disable.setDaemon(true);
        disable.start();
        disable.join(5000);
        assertFalse("enableLogToFile(false) blocks", disable.isAlive());
        // Enabling again after a disable must resume writing to the same file.
        ljLog.enableLogToFile(true);
        ljLog.w("to the file again");
        text = waitForLine(log, "to the file again");
        assertTrue(text, text.contains("to the file again"));
        ljLog.enableLogToFile(false);
    }

    /** The log file's text once it holds the line, or after five seconds. */
    private static String waitForLine(File log, String line) throws Exception {
        String text = "";
        // Polls at most 100 times with a 50 ms sleep before each read, rereading the whole file
        // each pass; while the file does not exist the text counts as empty.
        for (int i = 0; i < 100 && !text.contains(line); i++) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        return text;
    }
}
