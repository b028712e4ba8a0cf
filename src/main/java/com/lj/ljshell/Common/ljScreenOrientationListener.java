/*
 * Snaps the sensor's orientation angle to 0, 90, 180 or 270 degrees for callers that poll
 * getScreenDegree. Only angles within 10 degrees of one of these values change the stored value.
 */
package com.lj.ljshell.Common;

import android.content.Context;
import android.view.OrientationEventListener;

public class ljScreenOrientationListener extends OrientationEventListener {
    private int mScreenDegree = 0;

    public ljScreenOrientationListener(Context context) {
        super(context);
    }

    public ljScreenOrientationListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // An unknown orientation, such as when the device lies flat, resets the value to 0.
        if (orientation == ORIENTATION_UNKNOWN) {
            mScreenDegree = 0;
            return;
        }
        // Angles between the windows keep the last value: 45 changes nothing, while 85 gives 90.
        if(orientation > 350 || orientation < 10) {
            mScreenDegree = 0;
        }
        else if(orientation > 80 && orientation < 100) {
            mScreenDegree = 90;
        }
        else if(orientation > 170 && orientation < 190) {
            mScreenDegree = 180;
        }
        else if(orientation > 260 && orientation < 280) {
            mScreenDegree = 270;
        }
    }

    public int getScreenDegree() {
        return mScreenDegree;
    }
}
