/*
 * Robolectric tests cover the face attendance screen started by ljshell.beginAttendance. The
 * camera is pointed at picture files, and Youtu is given a face group holding one person. Each
 * test draws simple faces, sets the camera scene, and starts attendance with a group and an
 * interval. It then runs real time and the main looper together until a toast or a native return
 * shows the outcome. A matched face makes the face box valid and sends RETURN_ATTENDANCE with the
 * person's id and name. Strangers, blank frames and a service that does not answer show toasts
 * instead. tearDown always ends attendance and clears the delay, so camera and service state do
 * not carry into the next test.
 */
package com.lj.ljshell.Attendence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.LayoutInflater;

import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;
import com.youtu.Youtu;

import org.cocos2dx.host.DeviceCamera;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendanceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<ljshell> mShell;
    private String mKnown, mStranger;

    /** A face on a grey wall: an oval with two eyes and a mouth. */
    private String face(String name, int skin, float eyeY) throws Exception {
        // 300x400 grey picture with an oval face spanning 70..230 by 100..300 and two 14 px eyes
        // at x 115 and 185 at height eyeY. The known and stranger faces differ in skin colour and
        // in eye height, 170 against 210.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 200, 200));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(skin);
        canvas.drawOval(new RectF(70, 100, 230, 300), paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(115, eyeY, 14, paint);
        canvas.drawCircle(185, eyeY, 14, paint);
        canvas.drawRect(115, 245, 185, 258, paint);
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getPath();
    }

    @Before
    public void setUp() throws Exception {
        DeviceCamera.install();
        mKnown = face("known.png", Color.rgb(230, 170, 120), 170);
        mStranger = face("stranger.png", Color.rgb(110, 60, 30), 210);
        // Group "11" holds one entry with id 7, a name and the known face path; beginAttendance
        // refers to it through faceGroup.
        Youtu.setGroup("11", "[{\"id\":7,\"name\":\"张三\",\"face\":\"" + mKnown + "\"}]");
        mShell = Robolectric.buildActivity(ljshell.class).setup();
        Cocos2dxHelper.takeReturns();
    }

    @After
    public void tearDown() {
        ljshell.endAttendance();
        Youtu.setDelay(0);
    }

    /** Runs the app (main looper, face worker, the layout's wall clock) until the condition holds, at most ms. */
    private boolean runUntil(long ms, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Each step sleeps 100 ms of real time for the worker and the wall clock, then advances
        // the looper by 100 ms, so 8000 allows at most 80 steps. It returns true at the first step
        // where done holds.
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) {
                return true;
            }
        }
        return false;
    }

    private ljAttendanceFaceLineBox box() {
        return (ljAttendanceFaceLineBox) mShell.get().findViewById(R.id.faceBox);
    }

    @Test
    public void knownFaceTurnsTheBoxValidAndNativeHearsWho() throws Exception {
        DeviceCamera.setScene(mKnown);
        assertTrue(ljshell.beginAttendance("{\"faceGroup\":\"11\",\"interval\":1}"));
        final boolean[] valid = {false};
        final List<Cocos2dxHelper.Return> returns = new java.util.ArrayList<Cocos2dxHelper.Return>();
        assertTrue(runUntil(8000, () -> {
            // The flag is OR-ed on every poll, so validity seen at any step counts, not only at
            // the last one.
            valid[0] |= (Boolean) ReflectionHelpers.getField(box(), "mIsValid");
            // takeReturns drains, so returns are collected across polls rather than read once.
            returns.addAll(Cocos2dxHelper.takeReturns());
            return !returns.isEmpty();
        }));
        assertTrue(valid[0]);
        assertEquals(ljshell.RETURN_ATTENDANCE, returns.get(0).id);
        assertEquals(7, returns.get(0).p1);
        assertEquals("张三", returns.get(0).text);
    }

    @Test
    public void strangerAndBlankAreReportedThenEndStopsAll() throws Exception {
        DeviceCamera.setScene(mStranger);
        ljshell.beginAttendance("{\"faceGroup\":\"11\",\"interval\":1}");
        // A face missing from the group shows this toast and sends nothing to native.
        assertTrue(runUntil(8000, () -> "不在人员库内".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Cocos2dxHelper.takeReturns().isEmpty());

        // 空白画面：没有人脸，继续检测
        DeviceCamera.setScene("blank");
        // With no face in the frame a retry toast appears, and a later toast shows that detection
        // keeps going.
        assertTrue(runUntil(8000, () -> "无法识别人脸，重试中".equals(ShadowToast.getTextOfLatestToast())));
        final int shown = ShadowToast.shownToastCount();
        assertTrue(runUntil(8000, () -> ShadowToast.shownToastCount() > shown));

        // After ending, the camera is closed, and 3 seconds pass with no new toast and no return.
        assertTrue(ljshell.endAttendance());
        assertFalse(ljCameraManager.getInstance().hasOpenedCamera());
        int after = ShadowToast.shownToastCount();
        assertFalse(runUntil(3000, () -> ShadowToast.shownToastCount() > after));
        assertTrue(Cocos2dxHelper.takeReturns().isEmpty());
    }

    @Test
    public void aServiceThatDoesNotAnswerTimesOut() throws Exception {
        // Answers are delayed 60 s, beyond the 22 s wait, so only the timeout toast can end it.
        Youtu.setDelay(60000);
        DeviceCamera.setScene(mKnown);
        // 第一次检测在看门狗第一次检查之后才开始
        ljshell.beginAttendance("{\"faceGroup\":\"11\",\"interval\":3}");
        assertTrue(runUntil(22000, () -> "校验超时".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void beginBeforeLayoutStillStartsTheCamera() throws Exception {
        // Inflated without a parent and never laid out, so the layout is 0 by 0 when begin runs.
        ljAttendanceLayout layout = (ljAttendanceLayout) LayoutInflater.from(mShell.get()).inflate(R.layout.attendance, null);
        layout.begin(mShell.get(), "{}", null); // 还没有布局：宽高为0，找不到最近的预览尺寸
        assertTrue(ljCameraManager.getInstance().hasOpenedCamera());
        layout.end();
    }

    @Test
    public void aFaceBelowTheBoxOnScreenIsNotTaken() throws Exception {
        // The known picture is scaled by 0.4 into (90,275)-(210,435), so its oval covers y
        // 315..395 of the 400 px scene, low on the screen. No return may arrive within 5 s.
        Bitmap scene = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.rgb(200, 200, 200));
        new Canvas(scene).drawBitmap(BitmapFactory.decodeFile(mKnown), null, new RectF(90, 275, 210, 435), null);
        File low = new File(tmp.getRoot(), "low.png");
        FileOutputStream out = new FileOutputStream(low);
        scene.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        DeviceCamera.setScene(low.getPath());
        ljshell.beginAttendance("{\"faceGroup\":\"11\",\"interval\":1}");
        assertFalse(runUntil(5000, () -> !Cocos2dxHelper.takeReturns().isEmpty()));
    }
}
