/*
 * Checks that a notification extra with key ljext reaches the native side as one return with id
 * 7000 carrying the command line. popCommandLine hands that command out once and then an empty
 * string. Extras without ljext produce no return.
 */
package com.lj.ljshell.push;

import android.os.Looper;

import com.lj.ljshell.ljshell;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljNotificationMessageTest {
    @Test
    public void commandLineOfATapGoesToTheNativeSideOnce() {
        Robolectric.buildActivity(ljshell.class).setup();
        Cocos2dxHelper.takeReturns();
        // The return is delivered through the main looper, so it is idled before the returns are
        // drained.
        ljNotificationMessage.executeExtraInfo(Collections.singletonMap("ljext", "open?page=3"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Cocos2dxHelper.Return> returns = Cocos2dxHelper.takeReturns();
        assertEquals(1, returns.size());
        assertEquals(7000, returns.get(0).id);
        assertEquals("open?page=3", ljNotificationMessage.popCommandLine());
        // The first pop consumed the command, so a second pop gives an empty string.
        assertEquals("", ljNotificationMessage.popCommandLine());

        ljNotificationMessage.executeExtraInfo(Collections.singletonMap("other", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        // A map without ljext sends nothing to the native side.
        assertEquals(0, Cocos2dxHelper.takeReturns().size());
    }
}
