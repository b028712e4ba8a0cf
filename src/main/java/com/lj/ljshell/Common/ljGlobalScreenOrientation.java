/*
 * Keeps one screen-orientation listener for the process, created and enabled by init from an
 * Activity. getScreenDegree asks that listener for the current degree and returns 0 while no
 * listener exists. If the device cannot detect orientation, the listener is created but never
 * enabled, and only an error is logged.
 */
package com.lj.ljshell.Common;

import android.app.Activity;
import android.util.Log;

public class ljGlobalScreenOrientation   {

    private static ljGlobalScreenOrientation mInstance;
    private ljScreenOrientationListener mListener;
    public static ljGlobalScreenOrientation getInstance() {
        if (mInstance ==null) {
            mInstance = new ljGlobalScreenOrientation();
        }
        return mInstance;
    }

    private ljGlobalScreenOrientation(){
        mListener = null;
    }
    public void init( Activity activity ) {
        if(activity==null) {
            return;
        }
        mListener = new ljScreenOrientationListener(activity);
        if (mListener.canDetectOrientation() == true) {
            mListener.enable();
        } else {
            Log.e("ljGlobalScreenOrientation","can't detect orientation");
        }
    }

    /**
     * Returns 0 before init, or after an init called with a null activity.
     */
    public int getScreenDegree(){
        if(mListener == null) {
            return 0;
        }
        return  mListener.getScreenDegree();
    }
}
