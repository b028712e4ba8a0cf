/*
 * Checks the prompt shown when system notifications are turned off. setUp disables notifications
 * and sets the static mIsFirstShow flag back to true, so that a newly built activity can show the
 * prompt. Tapping the prompt box and then the set button closes the prompt, opens the app details
 * settings and stores showCheckNotification=false; after that, even a reset flag shows no prompt.
 * Cancel closes the prompt without starting any activity, and a second activity built right after
 * it shows nothing.
 */
package com.lj.ljshell.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.lj.ljshell.R;
import com.lj.ljshell.ljshell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class checkSystemNotificationTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // The flag is static, so it is written by reflection to give each test the same starting
        // point.
        ReflectionHelpers.setStaticField(checkSystemNotification.class, "mIsFirstShow", true);
    }

    private View prompt(ljshell activity) {
        // Null means the prompt box is not in the window.
        return activity.getWindow().getDecorView().findViewById(R.id.boxNoPop);
    }

    @Test
    public void promptSetOpensSettingsAndDontAskIsRemembered() {
        ljshell activity = Robolectric.buildActivity(ljshell.class).setup().get();
        prompt(activity).performClick();
        activity.findViewById(R.id.btnSet).performClick();
        assertNull(prompt(activity));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // The preference lives in the ljShellNoticeSettings file; when it is unset, true is the
        // default read here.
        assertFalse(app.getSharedPreferences("ljShellNoticeSettings", 0).getBoolean("showCheckNotification", true));

        // The flag is reset so that only the stored preference can explain why the prompt is
        // missing.
        ReflectionHelpers.setStaticField(checkSystemNotification.class, "mIsFirstShow", true);
        assertNull(prompt(Robolectric.buildActivity(ljshell.class).setup().get()));
    }

    @Test
    public void promptCancelClosesItAndIsShownOnce() {
        ljshell activity = Robolectric.buildActivity(ljshell.class).setup().get();
        activity.findViewById(R.id.btnCancel).performClick();
        assertNull(prompt(activity));
        assertNull(shadowOf(app).getNextStartedActivity());
        // mIsFirstShow is not reset here, so the flag left by the first activity is what keeps the
        // second activity from showing the prompt.
        assertNull(prompt(Robolectric.buildActivity(ljshell.class).setup().get()));
    }
}
