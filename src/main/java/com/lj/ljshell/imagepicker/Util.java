/*
 * Converts dp to pixels for the image picker by delegating to Shutter.dp2px.
 */
package com.lj.ljshell.imagepicker;

import android.content.Context;

import com.eldeza.Shutter;

public class Util {
    public static int dp2px(Context context, float dp) {
        return Shutter.dp2px(context, dp);
    }
}
