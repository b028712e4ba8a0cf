/*
 * Exercises ljNativeViewMgr, which creates Android views by type and returns an id string for
 * each, then applies JSON settings, moves, shows and frees them. The helpers idle the main looper
 * after each create and set, since the effects only show up after that. A new view starts hidden
 * and is placed under the ContentViewManager root, or under a layout when a parent id is given. A
 * button click comes back as a 400 return whose text holds the view id.
 */
package com.lj.nativeview;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljNativeViewMgrTest {
    @Before
    public void setUp() {
        Robolectric.buildActivity(ljshell.class).setup();
        Cocos2dxHelper.takeReturns();
    }

    private static String create(String parent, int type) {
        // An empty parent puts the view under the root; the new view is placed at 10,20 with size
        // 200 by 60.
        String id = ljNativeViewMgr.createNativeViewFromType(parent, type, 10, 20, 200, 60);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    private static View view(String id) {
        // Works only for live ids; once freed, getNativeViewFromID gives null.
        return ljNativeViewMgr.getNativeViewFromID(id).getView();
    }

    private static void set(String id, String json) {
        // The call returns true only for an existing id; for example, button_999 gives false.
        assertTrue(ljNativeViewMgr.setNativeViewInfo(id, json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonShowsAndReturnsItsClick() {
        String id = create("", ljNativeViewMgr.NATIVEVIEW_TYPE_BUTTON);
        View view = view(id);
        assertTrue(id.startsWith("button_"));
        assertEquals(View.GONE, view.getVisibility());
        set(id, "{\"text\":\"OK\",\"fontsize\":30,\"textcolor\":\"255,0,0\",\"backgroundcolor\":\"0, 0, 255\","
                + "\"normalimage\":\"assets/button.png\",\"clickimage\":\"\",\"disableimage\":\"\"}");
        // Passing 255 is expected to make the view VISIBLE.
        assertTrue(ljNativeViewMgr.seNativeViewVisible(id, 255));
        assertTrue(ljNativeViewMgr.moveNativeView(id, 5, 6, 70, 80));
        shadowOf(Looper.getMainLooper()).idle();

        // A button is a container whose first child is the actual Button.
        Button button = (Button) ((ViewGroup) view).getChildAt(0);
        assertEquals("OK", button.getText().toString());
        assertTrue(button.getBackground() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, view.getVisibility());
        // The width of 70 comes from the third argument of moveNativeView.
        assertEquals(70, view.getLayoutParams().width);
        assertSame(ContentViewManager.getInstance().getRoot(), view.getParent());

        button.performClick();
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        assertEquals(1, returns.size());
        assertEquals(400, returns.get(0).id);
        assertEquals("{\"id\":\"" + id + "\"}", returns.get(0).text);

        assertTrue(ljNativeViewMgr.freeNativeView(id));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
        assertNull(ljNativeViewMgr.getNativeViewFromID(id));
        // After freeing, calls with the freed id return false.
        assertFalse(ljNativeViewMgr.seNativeViewVisible(id, 255));
        assertFalse(ljNativeViewMgr.setNativeViewInfo("button_999", "{}"));
        // Type 3 yields an empty id instead of a view.
        assertEquals("", ljNativeViewMgr.createNativeViewFromType("", 3, 0, 0, 1, 1));
    }

    @Test
    public void otherTypesShowTheirViewsInsideALayout() {
        String layoutId = create("", ljNativeViewMgr.NATIVEVIEW_TYPE_LAYOUT);
        View layout = view(layoutId);
        // Layout, text, input and image views are the views themselves, not a container around
        // them as with the button.
        assertTrue(layout instanceof RelativeLayout);

        String textId = create(layoutId, ljNativeViewMgr.NATIVEVIEW_TYPE_TEXT);
        String inputId = create(layoutId, ljNativeViewMgr.NATIVEVIEW_TYPE_INPUT);
        String imageId = create(layoutId, ljNativeViewMgr.NATIVEVIEW_TYPE_IMAGE);
        View text = view(textId), input = view(inputId), image = view(imageId);
        assertSame(layout, text.getParent());
        assertSame(layout, image.getParent());

        set(textId, "{\"text\":\"score\",\"fontsize\":24,\"textcolor\":\"0,0,0\",\"backgroundcolor\":\"255,255,255\"}");
        set(inputId, "{\"text\":\"name\",\"fontsize\":24,\"textcolor\":\"0,0,0\",\"backgroundcolor\":\"255,255,255\"}");
        set(imageId, "{\"normalimage\":\"assets/button.png\"}");
        assertEquals("score", ((TextView) text).getText().toString());
        assertTrue(input instanceof EditText);
        assertEquals("name", ((EditText) input).getText().toString());
        assertNotNull(((ImageView) image).getDrawable());

        assertTrue(ljNativeViewMgr.freeNativeView(layoutId));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(layout.getParent());
        // Freeing a layout detaches it and also removes its child views.
        assertEquals(0, ((ViewGroup) layout).getChildCount());
        // 区域释放后再释放它的子对象
        assertTrue(ljNativeViewMgr.freeNativeView(textId));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
