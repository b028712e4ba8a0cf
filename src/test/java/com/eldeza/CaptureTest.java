/*
 * Drives the photo and video capture screens under Robolectric, from the shell activity's
 * takePhoto and takeVideo requests down to the return the native side receives. Each test makes a
 * static request on ljshell and uses started to check and launch the screen that request opened.
 * It then acts on that screen's views and, where a result matters, uses finish to hand the
 * screen's result back to the shell. The idle helper advances real time for the app's timer thread
 * and the main looper's clock together, which recording length, toasts and delayed finishing rely
 * on. mRequest is written by started and read by finish, so started must come first for each
 * screen.
 */
package com.eldeza;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.IsoFile;
import com.lj.ljshell.Common.ljCameraManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.cocos2dx.host.DeviceCamera;
import org.cocos2dx.host.DeviceVideoView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * A fresh directory per test holds photo and video output; one test builds a path under a
     * subdirectory that does not exist so that recording setup fails.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ljshell mShell;
    /**
     * Set by started and reused by finish, which delivers the result against this same intent.
     */
    private android.content.Intent mRequest;

    @Before
    public void setUp() {
        DeviceCamera.install();
        DeviceCamera.setScene("");
        mShell = Robolectric.buildActivity(ljshell.class).setup().get();
        // The returned list is discarded, clearing anything recorded while the shell started up,
        // so each finish counts only the returns its test caused.
        Cocos2dxHelper.takeReturns();
    }

    /** The screen ljshell asked for, started as Android would. */
    private <T extends Activity> ActivityController<T> started(Class<T> cls) {
        // Pops the next pending startActivityForResult made by the shell; a test that opens a
        // second screen makes a second request and calls started again.
        ShadowActivity.IntentForResult request = shadowOf(mShell).getNextStartedActivityForResult();
        mRequest = request.intent;
        // Fails at once if the request opened a different screen from the one the test expects.
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        // Launching with the request's own intent gives the screen the extras the shell put in it.
        return Robolectric.buildActivity(cls, request.intent).setup();
    }

    /** The screen's result handed back to ljshell; the one return the native side hears. */
    private Cocos2dxHelper.Return finish(ActivityController<? extends Activity> screen, int requestCode) {
        // Gives the screen 600 ms (six 100 ms slices) to save its output and call finish before
        // the finishing check.
        idle(600);
        assertTrue(screen.get().isFinishing());
        ShadowActivity shadow = shadowOf(screen.get());
        // The screen is torn down before its result is delivered, in the order Android uses when
        // the shell returns to the front.
        screen.pause().stop().destroy();
        // Hands the finished screen's result code and data to the shell as onActivityResult would.
        shadowOf(mShell).receiveResult(mRequest, shadow.getResultCode(), shadow.getResultIntent());
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        // Exactly one return must reach the native side per request; a duplicate or missing
        // callback fails here.
        assertEquals(1, returns.size());
        assertEquals(requestCode, returns.get(0).id);
        return returns.get(0);
    }

    /** Lets the app run for ms: its timer thread in real time, the main looper on its clock. */
    private static void idle(long ms) {
        // Steps in 100 ms slices, so ms is rounded up to the next multiple of 100: idle(250) runs
        // three slices, 300 ms on both clocks.
        for (long t = 0; t < ms; t += 100) {
            try {
                // The real sleep lets background threads such as the recording timer make
                // progress; the looper step then runs main-thread posts falling due within the
                // same 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Averages red, green and blue at a fractional position; for a 480x640 bitmap, x 0.25 and y
     * 0.75 read pixel (120, 480). The result runs from 0 to 255, so the bounds 100 and 150 below
     * separate dark from light.
     */
    private static int luma(Bitmap b, float x, float y) {
        int c = b.getPixel((int) (b.getWidth() * x), (int) (b.getHeight() * y));
        return (Color.red(c) + Color.green(c) + Color.blue(c)) / 3;
    }

    @Test
    public void photoIsSavedUprightAndNativeHearsDone() throws Exception {
        String path = new File(tmp.getRoot(), "p.jpg").getPath();
        assertTrue(ljshell.takePhoto(path, 0, 0));
        ActivityController<eldeza> screen = started(eldeza.class);
        // A single shutter tap is the whole interaction; finish follows directly, with no confirm
        // step.
        screen.get().findViewById(R.id.camtake).performClick();
        Cocos2dxHelper.Return r = finish(screen, ljshell.REQUEST_TAKE_PHOTO);
        // p1 is 1 after a shot and 0 after backing out, as the next test shows; text echoes the
        // path passed to takePhoto.
        assertEquals(1, r.p1);
        assertEquals(path, r.text);
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 后置摄像头装成90°：照片转正，竖的，测试图的深色块在左上
        assertTrue(photo.getHeight() > photo.getWidth());
        // Probing three quadrants pins the orientation: if the image were turned a quarter, the
        // dark block would move to the top-right or bottom-left and one of the light checks would
        // fail.
        assertTrue(luma(photo, 0.25f, 0.25f) < 100);
        assertTrue(luma(photo, 0.75f, 0.25f) > 150);
        assertTrue(luma(photo, 0.25f, 0.75f) > 150);
    }

    @Test
    public void flashAndSwitchThenBackCancels() throws Exception {
        ljshell.takePhoto(new File(tmp.getRoot(), "p.jpg").getPath(), 0, 0);
        ActivityController<eldeza> screen = started(eldeza.class);
        eldeza photo = screen.get();
        // Flash is switched on before the shot so that the torch state can be read straight after
        // the shutter tap.
        photo.findViewById(R.id.camflash).performClick();
        photo.findViewById(R.id.camtake).performClick();
        // 闪光灯打开时，拍照用常亮；拍完关掉
        Camera back = Camera.open(0);
        assertEquals("torch", back.getParameters().getFlashMode());
        // One 100 ms slice is enough for the shot to finish and the flash to be set back to off.
        idle(100);
        assertEquals("off", back.getParameters().getFlashMode());
        // This screen is destroyed without finish, so its result is never delivered; the single
        // return asserted later comes from the second screen.
        screen.pause().stop().destroy();

        // A second request is needed because started consumes one pending request per call.
        ljshell.takePhoto(new File(tmp.getRoot(), "q.jpg").getPath(), 0, 0);
        screen = started(eldeza.class);
        screen.get().findViewById(R.id.camroller).performClick();
        // Switching cameras makes the screen open camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        screen.get().findViewById(R.id.camback).performClick();
        // Backing out without a shot still produces one return, with p1 0.
        assertEquals(0, finish(screen, ljshell.REQUEST_TAKE_PHOTO).p1);
    }

    @Test
    public void orientationKeepsItsValueBetweenSnapWindows() {
        // mOrientation is read straight from the listener as the snapped value after each call.
        ljOrientationEventListener listener = new ljOrientationEventListener(mShell);
        listener.onOrientationChanged(90);
        // 45 lies between the snap windows, so the last snapped value of 90 is kept rather than
        // replaced.
        listener.onOrientationChanged(45);
        assertEquals(90, listener.mOrientation);
        // 355 falls in the window around 0, wrapping past 360, so the value snaps to 0.
        listener.onOrientationChanged(355);
        assertEquals(0, listener.mOrientation);
    }

    /**
     * Sends one synthetic touch at (10, 10) with the current uptime as both down time and event
     * time; holds are built from a separate DOWN and UP.
     */
    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
    }

    /**
     * Reads the movie header duration from the mp4 with the isoparser classes and closes the file
     * in finally, so the handle is released even when reading the header throws.
     */
    private static long durationMs(String path) throws Exception {
        IsoFile file = new IsoFile(path);
        try {
            return file.getMovieBox().getMovieHeaderBox().getDuration();
        } finally {
            file.close();
        }
    }

    @Test
    public void shortVideoHeldThenConfirmed() throws Exception {
        String base = new File(tmp.getRoot(), "v").getPath();
        // This test passes false and holds the shutter with touch events; the tap-driven tests
        // below pass true and click it instead.
        ljshell.takeVideo(base, 0, 0, false, 0);
        ActivityController<VideoRecorder> screen = started(VideoRecorder.class);
        VideoRecorder video = screen.get();
        View shutter = video.findViewById(R.id.video_shutter);
        // 不到2秒松开：提示太短，不进回放
        touch(shutter, MotionEvent.ACTION_DOWN);
        idle(1000);
        touch(shutter, MotionEvent.ACTION_UP);
        // The extra 500 ms lets the toast be posted before it is read.
        idle(500);
        Toast toast = ShadowToast.getLatestToast();
        // The toast uses a custom view, so its text is read from the toast_name TextView inside
        // that view.
        assertEquals("录制时间太短", ((TextView) toast.getView().findViewById(R.id.toast_name)).getText().toString());
        assertEquals(View.GONE, video.findViewById(R.id.video_playback).getVisibility());

        // A 2500 ms hold on the same screen shows that a take which was too short leaves the
        // screen ready to record again.
        touch(shutter, MotionEvent.ACTION_DOWN);
        idle(2500);
        touch(shutter, MotionEvent.ACTION_UP);
        idle(200);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_playback).getVisibility());
        // The playback view's shadow exposes the path it was given and its player.
        DeviceVideoView player = Shadow.extract(video.findViewById(R.id.video_view));
        // The recorder appends ".mp4" to the extension-less base path given to takeVideo.
        assertEquals(base + ".mp4", player.getVideoPath());
        assertTrue(player.getPlayer().isPlaying());
        // The saved file must hold at least 2000 of the 2500 ms hold.
        assertTrue(durationMs(base + ".mp4") >= 2000);
        video.findViewById(R.id.video_confirm).performClick();
        Cocos2dxHelper.Return r = finish(screen, ljshell.REQUEST_TAKE_VIDEO);
        assertEquals(1, r.p1);
        assertEquals(base + ".mp4", r.text);
    }

    @Test
    public void longVideoPausedResumedDoneThenRetake() throws Exception {
        String base = new File(tmp.getRoot(), "w").getPath();
        ljshell.takeVideo(base, 0, 0, true, 0);
        ActivityController<VideoRecorder> screen = started(VideoRecorder.class);
        VideoRecorder video = screen.get();
        View shutter = video.findViewById(R.id.video_shutter);
        // Clicks start, pause after 1.5 s, resume after another 1.5 s, then done after 1 s: 2.5 s
        // recorded and 1.5 s paused.
        shutter.performClick();
        idle(1500);
        shutter.performClick();
        idle(1500);
        shutter.performClick();
        idle(1000);
        video.findViewById(R.id.video_done).performClick();
        idle(200);
        // 一个文件，暂停的时间不算
        long ms = durationMs(base + ".mp4");
        // About 2500 ms of recording lands in 2300 to 3200; counting the pause would give about
        // 4000 and break the upper bound.
        assertTrue(ms >= 2300 && ms < 3200);
        // No numbered segment file is left beside the single output.
        assertTrue(new File(tmp.getRoot(), "w-0.mp4").exists() == false);
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_playback).getVisibility());
        // Cancel from playback is a retake: the record view comes back and the camera stays open
        // for it.
        video.findViewById(R.id.video_cancel).performClick();
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_record).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.video_playback).getVisibility());
        assertTrue(ljCameraManager.getInstance().hasOpenedCamera());
        // Destroyed without finish, so no return is checked.
        screen.pause().stop().destroy();
    }

    /**
     * Reads the screen's private mMediaRecorder field by reflection and returns its Robolectric
     * shadow; the field name here must match the screen's.
     */
    private static ShadowMediaRecorder recorder(VideoRecorder video) {
        return Shadow.extract(ReflectionHelpers.getField(video, "mMediaRecorder"));
    }

    @Test
    public void recorderIsReleasedWhenStopFailsOrTheScreenCloses() throws Exception {
        ljshell.takeVideo(new File(tmp.getRoot(), "v").getPath(), 0, 0, true, 0);
        ActivityController<VideoRecorder> screen = started(VideoRecorder.class);
        screen.get().findViewById(R.id.video_shutter).performClick();
        idle(1000);
        // 切到后台再回来，摄像头已换：完成时 stop 失败，录像机照样释放
        screen.pause().resume();
        // Read after resume, so the check below is on the recorder that done acts on.
        ShadowMediaRecorder recorder = recorder(screen.get());
        screen.get().findViewById(R.id.video_done).performClick();
        idle(200);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        screen.pause().stop().destroy();

        // 录着按返回：录像机释放，计时线程结束
        ljshell.takeVideo(new File(tmp.getRoot(), "w").getPath(), 0, 0, true, 0);
        screen = started(VideoRecorder.class);
        screen.get().findViewById(R.id.video_shutter).performClick();
        idle(1000);
        recorder = recorder(screen.get());
        // Fetched while recording runs, before back is pressed, so the thread can still be joined
        // after teardown.
        Thread timer = ReflectionHelpers.getField(screen.get(), "mTimerThread");
        screen.get().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
        // Waits up to 1 s for the timer thread to end before asserting it has stopped.
        timer.join(1000);
        assertFalse(timer.isAlive());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
    }

    @Test
    public void recordingShowsOnlyWhenTheRecorderStarts() throws Exception {
        // 目录不存在：录像机准备失败，不显示在录
        ljshell.takeVideo(new File(tmp.getRoot(), "none/v").getPath(), 0, 0, true, 0);
        ActivityController<VideoRecorder> screen = started(VideoRecorder.class);
        // Half a second after the tap, done is still GONE, so the screen never switched to its
        // recording state.
        screen.get().findViewById(R.id.video_shutter).performClick();
        idle(500);
        assertEquals(View.GONE, screen.get().findViewById(R.id.video_done).getVisibility());
        screen.pause().stop().destroy();

        // 壳页面已不在（进程恢复时）：照样录
        String base = new File(tmp.getRoot(), "v").getPath();
        ljshell.takeVideo(base, 0, 0, false, 0);
        screen = started(VideoRecorder.class);
        // Cleared after the screen has started, as when the process is restored without the shell
        // page.
        ljshell.thisPage = null;
        View shutter = screen.get().findViewById(R.id.video_shutter);
        touch(shutter, MotionEvent.ACTION_DOWN);
        idle(2500);
        touch(shutter, MotionEvent.ACTION_UP);
        idle(200);
        // The hold still produced at least 2000 of its 2500 ms.
        assertTrue(durationMs(base + ".mp4") >= 2000);
        screen.pause().stop().destroy();
    }

    @Test
    public void olderOsStopsEachSegmentBeforeTheCameraCloses() throws Exception {
        // Forces API level 23 (M) so the screen takes its older-OS path; Build.VERSION is static
        // and shared, so finally puts a level back.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            String base = new File(tmp.getRoot(), "w").getPath();
            ljshell.takeVideo(base, 0, 0, true, 0);
            ActivityController<VideoRecorder> screen = started(VideoRecorder.class);
            View shutter = screen.get().findViewById(R.id.video_shutter);
            // 不到2秒就完成：这一段不并进下一次录像
            shutter.performClick();
            idle(300);
            screen.get().findViewById(R.id.video_done).performClick();
            idle(500);
            shutter.performClick();
            idle(500);
            // After a done under 2 s and a new start, the recorder writes to the numbered segment
            // base-0.mp4, not to base.mp4.
            assertEquals(base + "-0.mp4", recorder(screen.get()).getOutputPath());
            // 录着切到后台：这一段先停好，再关摄像头
            screen.pause();
            // Runs the main-thread posts queued by pause before the segment file's length is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new File(base + "-0.mp4").length() > 0);
            screen.stop().destroy();
        } finally {
            // Sets the fixed level VANILLA_ICE_CREAM rather than a value saved before the test.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
