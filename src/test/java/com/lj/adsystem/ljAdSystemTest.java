/*
 * Robolectric tests drive ljAdSystem's static API under a launched ljshell activity. They check
 * two things: the views it places in the ContentViewManager root, and the events it reports to the
 * native side as Cocos2dxHelper returns. Each test first queries an ad, which answers with one
 * 4100 loaded event whose text is the ad id. It then uses that id to present, move, hide, free or
 * skip the ad. The main looper is advanced between steps, because the effects only become visible
 * once queued work has run.
 */
package com.lj.adsystem;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lj.ljshell.Common.ContentViewManager;
import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljAdSystemTest {
    /**
     * The tests read the child order as stacking order: index 0 is drawn underneath higher
     * indexes.
     */
    private RelativeLayout mRoot;

    @Before
    public void start() {
        Robolectric.buildActivity(ljshell.class).setup();
        mRoot = ContentViewManager.getInstance().getRoot();
        // Drains returns produced while the activity started, so each test's assertions see only
        // its own events.
        Cocos2dxHelper.takeReturns();
    }

    /**
     * Advances the main looper clock by ms and runs every task that becomes due; idle(0) runs only
     * what is already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Drains all pending returns into one string of "id p1 p2 text;" entries so a whole event
     * sequence is compared at once; it is the empty string when nothing was returned.
     */
    private static String returns() {
        StringBuilder sb = new StringBuilder();
        for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) {
            sb.append(r.id).append(' ').append(r.p1).append(' ').append(r.p2).append(' ').append(r.text).append(';');
        }
        return sb.toString();
    }

    // 请求一个广告：载入后native收到4100和广告ID
    private static String query(int waitId, String slot, String param) {
        // queryADInfo echoes the wait id when it accepts the request; the last test shows it
        // returns 0 for an unknown provider.
        assertEquals(waitId, ljAdSystem.queryADInfo(waitId, ljAdProvider.ADPROVIDER_BAIDU, slot, param));
        idle(0);
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        // Exactly one return is expected, the loaded event, and its text is the ad id that every
        // later call takes.
        assertEquals(1, returns.size());
        assertEquals(4100 + " " + waitId + " " + ljAdInfo.AD_EVENT_LOADED,
                returns.get(0).id + " " + returns.get(0).p1 + " " + returns.get(0).p2);
        return returns.get(0).text;
    }

    /**
     * Collects the text of every TextView under view, depth first, each followed by "|". Button is
     * a TextView, so a skip button's caption is included, as in "AD 2 s|跳过 2|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        String all = "";
        // Because the instanceof test sits in the loop condition, a leaf view that is not a
        // TextView yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all += texts(((ViewGroup) view).getChildAt(i));
        }
        return all;
    }

    /**
     * Only direct children are searched; the first Button wins, and null comes back when there is
     * none.
     */
    private static Button button(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Button) {
                return (Button) container.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void splashAndBannerArePlacedMovedHiddenAndTheSplashCountsDownToClose() {
        String banner = query(8, "b", "{}");
        String splash = query(7, "s", "{\"adtype\":0,\"canclose\":true,\"countdown\":2}");
        assertTrue(ljAdSystem.presentQueryADInfo(splash, 0, 0, 0, 300, 400));
        assertTrue(ljAdSystem.presentQueryADInfo(banner, 1, 10, 300, 200, 50));
        idle(0);
        // 开屏广告 z 10000 在其他广告 (1000) 之上
        assertEquals(2, mRoot.getChildCount());
        assertEquals("AD 2 b|", texts(mRoot.getChildAt(0)));
        // The splash was asked for a 2 second countdown, so its skip caption starts at 2.
        assertEquals("AD 2 s|跳过 2|", texts(mRoot.getChildAt(1)));

        View bannerView = mRoot.getChildAt(0);
        assertTrue(ljAdSystem.moveQueryADInfo(banner, 20, 100, 200, 50));
        idle(0);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        // A move is written into the RelativeLayout params as left and top margins plus width and
        // height.
        assertEquals("20 100 200 50", lp.leftMargin + " " + lp.topMargin + " " + lp.width + " " + lp.height);
        // A value of 0 makes the view GONE; 255 makes it VISIBLE again with alpha 1.0.
        assertTrue(ljAdSystem.setQueryADInfoVisible(banner, 0));
        idle(0);
        assertEquals(View.GONE, bannerView.getVisibility());
        assertTrue(ljAdSystem.setQueryADInfoVisible(banner, 255));
        idle(0);
        assertEquals(View.VISIBLE, bannerView.getVisibility());
        assertEquals(1.0f, bannerView.getAlpha(), 0.001f);

        // After one second the caption drops to 1. After the next second the splash closes itself
        // with AD_EVENT_CLOSE for wait id 7, leaving only the banner.
        idle(1000);
        assertEquals("AD 2 s|跳过 1|", texts(mRoot.getChildAt(1)));
        idle(1000);
        assertEquals("4100 7 " + ljAdInfo.AD_EVENT_CLOSE + " " + splash + ";", returns());
        assertEquals(1, mRoot.getChildCount());

        // Freeing the banner reports a close for wait id 8 and removes the last view.
        assertTrue(ljAdSystem.freeQueryADInfo(banner));
        idle(0);
        assertEquals("4100 8 " + ljAdInfo.AD_EVENT_CLOSE + " " + banner + ";", returns());
        assertEquals(0, mRoot.getChildCount());
    }

    @Test
    public void skipFailureAndUnknownIds() {
        String ad = query(9, "s", "{\"canclose\":true}");
        assertTrue(ljAdSystem.presentQueryADInfo(ad, 1, 0, 0, 300, 100));
        idle(0);
        Button skip = button((ViewGroup) mRoot.getChildAt(0));
        assertEquals("跳过", skip.getText().toString());
        // A click on skip reports AD_EVENT_SKIP and then AD_EVENT_CLOSE, in that order, and
        // removes the ad's view.
        skip.performClick();
        idle(0);
        assertEquals("4100 9 " + ljAdInfo.AD_EVENT_SKIP + " " + ad + ";4100 9 " + ljAdInfo.AD_EVENT_CLOSE + " " + ad + ";",
                returns());
        assertEquals(0, mRoot.getChildCount());

        // 已释放或不存在的ID
        assertFalse(ljAdSystem.presentQueryADInfo(ad, 1, 0, 0, 300, 100));
        // An id that was never issued is refused by move, visibility and free alike.
        assertFalse(ljAdSystem.moveQueryADInfo("12345", 0, 0, 1, 1));
        assertFalse(ljAdSystem.setQueryADInfoVisible("x", 0));
        assertFalse(ljAdSystem.freeQueryADInfo("x"));

        // 空广告位载入失败；未知的提供商不受理
        assertEquals(10, ljAdSystem.queryADInfo(10, ljAdProvider.ADPROVIDER_TENCENT, "", ""));
        idle(0);
        // With an empty slot the request is still accepted, but the one event is AD_EVENT_FAILED
        // and its text is only digits.
        assertTrue(returns().matches("4100 10 " + ljAdInfo.AD_EVENT_FAILED + " \\d+;"));
        // Provider 99 is refused with 0, and no event follows even after idling.
        assertEquals(0, ljAdSystem.queryADInfo(11, 99, "s", ""));
        idle(0);
        assertEquals("", returns());
    }
}
