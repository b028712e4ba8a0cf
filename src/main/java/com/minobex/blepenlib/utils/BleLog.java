package com.minobex.blepenlib.utils;

import android.util.Log;

/**
 * Debug logging under one tag, switched by isPrint; null messages are skipped.
 */
public class BleLog {
    public static boolean isPrint = true;

    public static void d(String msg) {
        if (isPrint && msg != null) {
            Log.d("BlePenLib", msg);
        }
    }
}
