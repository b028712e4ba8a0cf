/*
 * Tests for AdHotRegion.show, which builds an image ad in the ContentViewManager root from JSON
 * and reports taps to native as return 4200 with the wait id and an action string. setUp writes a
 * 200x100 red PNG as ad content. tapImage turns a point in that image's own pixels into window
 * coordinates, so rects given in image pixels can be hit exactly. Type 0 fills the screen with
 * per-rect actions that fall back to the top-level action. Type 1 is a small ad placed by position
 * and size in dp.
 */
package com.lj.ljshell.Advertisement;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdHotRegionTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private RelativeLayout mRoot;
    private String mImage;

    @Before
    public void start() throws Exception {
        mActivity = Robolectric.buildActivity(ljshell.class).setup().get();
        mRoot = ContentViewManager.getInstance().getRoot();
        File file = mFolder.newFile("ad.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        mImage = file.getAbsolutePath();
        // Drains returns from activity setup so each tap result holds only its own events.
        Cocos2dxHelper.takeReturns();
    }

    private void show(int returnId, String json) {
        assertTrue(AdHotRegion.show(returnId, json));
        // show must accept the JSON; 100 ms of looper time lets queued view work run before
        // anything is inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // 在窗口中点击
    private String tap(float x, float y) {
        // Sends DOWN then UP at one point and time to the decor view, so the touch is routed
        // through the whole view tree like a real tap. The returns that follow are joined as "id
        // p1 p2 p3 text;".
        View decor = mActivity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            decor.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        String all = "";
        for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) {
            all += r.id + " " + r.p1 + " " + r.p2 + " " + r.p3 + " " + r.text + ";";
        }
        return all;
    }

    // 点击200x100的内容图上的一点（图按比例居中显示在imageContent中）
    private String tapImage(float x, float y) {
        View content = mRoot.findViewById(R.id.imageContent);
        int[] at = new int[2];
        content.getLocationInWindow(at);
        // The image is fitted centred. For a 320x300 content view the scale is min(1.6, 3) = 1.6,
        // the image shows at 320x160 and is offset down by (300 - 160) / 2 = 70. Image point (50,
        // 25) therefore lands at (80, 110) inside the view.
        float scale = Math.min(content.getWidth() / 200f, content.getHeight() / 100f);
        return tap(at[0] + (content.getWidth() - 200 * scale) / 2 + x * scale,
                at[1] + (content.getHeight() - 100 * scale) / 2 + y * scale);
    }

    @Test
    public void largeImageTapsReturnTheActionOfTheirRect() {
        String json = "{\"type\":0,\"content\":\"" + mImage + "\",\"action\":\"open:all\","
                + "\"actions\":[{\"action\":\"打开:左上\",\"rect\":[0,0,100,50]}]}";
        show(5, json);
        // Point (50, 25) lies in the rect [0,0,100,50], so its action comes back, and the ad is
        // removed after the tap.
        assertEquals("4200 5 0 0 打开:左上;", tapImage(50, 25));
        assertEquals(0, mRoot.getChildCount());
        show(5, json);
        // Point (150, 75) lies outside every rect, so the top-level action comes back.
        assertEquals("4200 5 0 0 open:all;", tapImage(150, 75));
        assertEquals(0, mRoot.getChildCount());
    }

    @Test
    public void smallImageIsPlacedAndClosesOnTap() {
        show(6, "{\"type\":1,\"content\":\"" + mImage + "\",\"action\":\"small\",\"clickClose\":true,"
                + "\"position\":{\"x\":10,\"y\":20,\"hCentre\":true,\"VCentre\":false},\"size\":{\"width\":100,\"height\":50}}");
        View ad = mRoot.getChildAt(0);
        float density = mActivity.getResources().getDisplayMetrics().density;
        int width = mActivity.getResources().getDisplayMetrics().widthPixels;
        // hCentre centres the 100 dp width across the screen; at density 1 and width 320 that
        // gives x = (320 - 100) / 2 = 110, within 1 pixel.
        assertEquals((width - (int) (100 * density)) / 2, ad.getX(), 1);
        assertEquals(20 * density, ad.getY(), 1);
        assertEquals((int) (100 * density), ad.getWidth());
        int[] at = new int[2];
        ad.getLocationInWindow(at);
        // A tap on the ad's centre reports its action, and clickClose then removes it.
        assertEquals("4200 6 0 0 small;", tap(at[0] + ad.getWidth() / 2f, at[1] + ad.getHeight() / 2f));
        assertEquals(0, mRoot.getChildCount());
    }

    @Test
    public void contentThatDoesNotDecode() {
        String missing = new File(mFolder.getRoot(), "none.png").getAbsolutePath();
        // 大图：仍显示遮罩和关闭按钮，没有热区
        show(7, "{\"type\":0,\"content\":\"" + missing + "\",\"action\":\"x\"}");
        // The overlay stays up even though the content does not decode, and its close button
        // removes it.
        assertEquals(1, mRoot.getChildCount());
        mRoot.findViewById(R.id.btnClose).performClick();
        assertEquals(0, mRoot.getChildCount());
        // 小图：不显示
        show(8, "{\"type\":1,\"content\":\"" + missing + "\",\"size\":{\"width\":100,\"height\":50}}");
        // An undecodable small ad adds nothing, and a tap afterwards reports nothing.
        assertEquals(0, mRoot.getChildCount());
        assertEquals("", tap(160, 200));
    }
}
