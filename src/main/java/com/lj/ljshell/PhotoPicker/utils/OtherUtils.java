/*
 * Screen helpers for the photo picker: the display width in pixels, and dp-to-pixel conversion
 * done by Shutter.dp2px.
 */
package com.lj.ljshell.PhotoPicker.utils;

import android.content.Context;

import com.eldeza.Shutter;

public class OtherUtils {
    /**
     * 屏幕宽度（像素）
     */
    public static int getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        return Shutter.dp2px(context, dpValue);
    }
}
