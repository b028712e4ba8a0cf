/*
 * Keeps a static reference to the activity most recently created or resumed, so code without a
 * Context of its own can reach the screen in front; the reference is cleared when that same
 * activity is destroyed.
 */
package com.lj.ljshell;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// 应用对象：记录当前处于前台的Activity
public class LJApplication extends Application {
    public static Activity CurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                CurrentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Resume also updates it, so going back to an older activity on the back stack
                // makes that activity current again.
                CurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only if the destroyed activity is still the recorded one; destroying a
                // background activity leaves the front one in place.
                if (CurrentActivity == activity) {
                    CurrentActivity = null;
                }
            }
        });
    }
}
