/*
 * Robolectric tests cover the image editing screen driven through ljImageEditMgr's static calls.
 * An image is opened with a frame code (0 free, 2 square and 8 16:9 in these tests), transformed,
 * then saved. Saving reports return 3000 with the saved path and p1 0, or empty text and p1 -1.
 * The four-colour test image lets each saved pixel show which original quarter landed there. The
 * other tests build ImageEditView, LineBoxView and CenterSeekBar directly to check defaults, frame
 * clamping and multi-touch handling.
 */
package com.lj.ljshell.CustomWidget.ImageEditView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lj.ljshell.CustomWidget.CenterSeek.CenterSeekBar;
import com.lj.ljshell.CustomWidget.LineBox.LineBoxView;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ljImageEditMgrTest {
    private Activity activity;
    private String image;

    // 200x100的图：左上红 右上绿 左下蓝 右下黄
    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(ljshell.class).setup().get();
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 100; y++)
            for (int x = 0; x < 200; x++)
                bmp.setPixel(x, y, y < 50 ? (x < 100 ? Color.RED : Color.GREEN) : (x < 100 ? Color.BLUE : Color.YELLOW));
        File f = File.createTempFile("quad", ".png");
        FileOutputStream out = new FileOutputStream(f);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        image = f.getAbsolutePath();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains older returns, saves and idles, then expects exactly one 3000 return. It decodes the
     * file, or gives null when the text is empty.
     */
    private Bitmap save() {
        Cocos2dxHelper.takeReturns();
        ljImageEditMgr.saveImage();
        idle();
        List<Cocos2dxHelper.Return> r = Cocos2dxHelper.takeReturns();
        assertEquals(1, r.size());
        assertEquals(3000, r.get(0).id);
        // p1 must be -1 exactly when the path is empty, otherwise 0.
        assertEquals(r.get(0).text.isEmpty() ? -1 : 0, r.get(0).p1);
        return r.get(0).text.isEmpty() ? null : BitmapFactory.decodeFile(r.get(0).text);
    }

    // JPEG有损：只比较各通道的高低
    private static void assertColor(int expected, Bitmap b, int x, int y) {
        // Each channel is only tested against 128; yellow (255,255,0), for example, needs high
        // red, high green and low blue.
        int c = b.getPixel(x, y);
        String at = x + "," + y + " " + Integer.toHexString(c);
        assertEquals(at, Color.red(expected) > 128, Color.red(c) > 128);
        assertEquals(at, Color.green(expected) > 128, Color.green(c) > 128);
        assertEquals(at, Color.blue(expected) > 128, Color.blue(c) > 128);
    }

    private static void touch(View v, int action, float x) {
        // A single-pointer event at the view's vertical middle, with x given.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // 多个手指：xy依次是手指0、1...的坐标
    private static void fingers(View v, int action, float... xy) {
        // n pointers, each taking its index as pointer id. obtain is given zero times, meta,
        // button, device, edge, source and flags, with x and y precision 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void squareFrameRotatedBy90AndBySeekBar() {
        ljImageEditMgr.openImageEdit(image, 2);
        idle();
        ljImageEditMgr.setImageRotate(90);
        idle();
        Bitmap b = save();
        // 视图320x354，图片缩放到320x160，1:1裁剪框取较短边
        assertEquals(160, b.getWidth());
        assertEquals(160, b.getHeight());
        // 顺时针转90度：左边是原来的下半(蓝在上，黄在下)，右边是原来的上半(红在上，绿在下)
        assertColor(Color.BLUE, b, 40, 40);
        assertColor(Color.YELLOW, b, 40, 120);
        assertColor(Color.RED, b, 120, 40);
        assertColor(Color.GREEN, b, 120, 120);

        // 滑杆拖到最右：在90度上再转45度
        View progress = ((ViewGroup) activity.findViewById(R.id.image_edit_seekbar)).getChildAt(0);
        // The drag starts at the bar's middle and ends at its right edge, which the check below
        // reads as +45 degrees on top of the 90 already set.
        touch(progress, MotionEvent.ACTION_DOWN, progress.getWidth() / 2f);
        touch(progress, MotionEvent.ACTION_MOVE, progress.getWidth());
        touch(progress, MotionEvent.ACTION_UP, progress.getWidth());
        idle();
        assertEquals(135f, ((ImageEditView) activity.findViewById(R.id.image_edit_view)).getImageRote(), 0.01f);
    }

    @Test
    public void flipScaleMoveAndFreeAnd16to9Frames() {
        ljImageEditMgr.openImageEdit(image, 0);
        idle();
        ljImageEditMgr.setImageFlip(true, true);
        ljImageEditMgr.setImageScale(0.5f, 0.5f);
        ljImageEditMgr.setImageTranslate(80, 0);
        idle();
        Bitmap b = save();
        // 自由比例：裁剪框就是图片的320x160；图片缩成160x80，右移80后在框里的(160,40)-(320,120)，上下左右都翻转
        assertEquals(320, b.getWidth());
        assertEquals(160, b.getHeight());
        // Point (80, 80) lies left of the shrunk image, so uncovered frame area saves as black.
        assertColor(Color.BLACK, b, 80, 80);
        // The image sits at (160,40)-(320,120) in 80x40 quarters, and flipping both ways puts
        // original bottom-right yellow at the top-left probe (200, 60).
        assertColor(Color.YELLOW, b, 200, 60);
        assertColor(Color.BLUE, b, 280, 60);
        assertColor(Color.GREEN, b, 200, 100);
        assertColor(Color.RED, b, 280, 100);

        ljImageEditMgr.openImageEdit(image, 8);
        idle();
        b = save();
        // The 16:9 frame keeps height 160, so width is 160 * 16 / 9 = 2560 / 9 = 284 by integer
        // division.
        assertEquals(160 * 16 / 9, b.getWidth());
        assertEquals(160, b.getHeight());
    }

    @Test
    public void missingImageSavesNothingAndCloseRemovesTheScreen() {
        // A path that does not exist still opens the screen, but save gives empty text and p1 -1.
        ljImageEditMgr.openImageEdit(image + ".none", 2);
        idle();
        assertTrue(activity.findViewById(R.id.image_edit_view) != null);
        assertNull(save());
        ljImageEditMgr.closeImageEdit();
        idle();
        assertNull(activity.findViewById(R.id.image_edit_view));
    }

    // 代码创建的视图在布局后设图；两指手势被取消后，单指拖动只移动不缩放
    @Test
    public void viewMadeInCodeShowsAnImageAndACancelledPinchEndsAllFingers() {
        // Laid out at 320x160 before setImage, so the 200x100 image is scaled by 1.6 to 320 wide.
        ImageEditView view = new ImageEditView(activity);
        view.layout(0, 0, 320, 160);
        view.setImage(image);
        assertEquals(320, view.getImageWidth());

        fingers(view, MotionEvent.ACTION_DOWN, 100, 80);
        // The pointer index is shifted into the action, marking finger 1 as the one going down.
        fingers(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 80, 200, 80);
        // After the cancel, a single finger dragging from 100 to 150 must only move the image, so
        // its width stays 320.
        fingers(view, MotionEvent.ACTION_CANCEL, 100, 80, 200, 80);
        fingers(view, MotionEvent.ACTION_DOWN, 100, 80);
        fingers(view, MotionEvent.ACTION_MOVE, 150, 80);
        fingers(view, MotionEvent.ACTION_UP, 150, 80);
        assertEquals(320, view.getImageWidth());
    }

    // 布局里没写的属性保持默认：自由比例，滑杆背景线8像素宽
    @Test
    public void attributesLeftOutKeepTheirDefaults() {
        // An empty attribute set leaves every attribute at its default, so the frame is free-ratio
        // and keeps the 400x300 reference inside 1000x800.
        LineBoxView box = new LineBoxView(activity, Robolectric.buildAttributeSet().build());
        box.layout(0, 0, 1000, 800);
        box.setReferSize(400, 300);
        assertEquals(400, box.getLineBoxRect().width());

        View progress = new CenterSeekBar(activity, Robolectric.buildAttributeSet().build()).getChildAt(0);
        progress.layout(0, 0, 200, 40);
        Bitmap b = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        progress.draw(new Canvas(b));
        // The bar is 40 high, so an 8 px line centred on row 20 covers rows 16..24; row 23 lies on
        // it.
        assertEquals(Color.GRAY, b.getPixel(10, 23));
    }

    // 自由比例的裁剪框大于视图时，按视图的宽和高分别收小
    @Test
    public void freeFrameIsClampedToTheViewOnEachSide() {
        LineBoxView box = new LineBoxView(activity);
        box.layout(0, 0, 1000, 800);
        box.setReferSize(2000, 1600);
        // A reference larger than the view on both sides is cut to the full 1000x800.
        assertEquals(new Rect(0, 0, 1000, 800), box.getLineBoxRect());
        box.setReferSize(100, 2000);
        // The 2000 height is cut to 800, and the frame is expected 140 wide and centred, starting
        // at (1000 - 140) / 2 = 430.
        assertEquals(new Rect(430, 0, 570, 800), box.getLineBoxRect());
    }
}
