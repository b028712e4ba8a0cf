/*
 * Sends SDK log messages, each with an optional throwable, to Android's Log under one fixed tag,
 * with one wrapper per level; debug and d behave the same, and log writes at verbose level.
 */
package com.lanvatia.cube.util.logger;

import android.util.Log;

/**
 * SDK日志
 */
public class CubeLogger {
    private static final String TAG = "CubeLogger";

    public static void debug(Throwable t, String msg) {
        Log.d(TAG, msg, t);
    }

    public static void d(Throwable t, String msg) {
        Log.d(TAG, msg, t);
    }

    public static void log(Throwable t, String msg) {
        Log.v(TAG, msg, t);
    }

    public static void info(Throwable t, String msg) {
        Log.i(TAG, msg, t);
    }

    public static void warn(Throwable t, String msg) {
        Log.w(TAG, msg, t);
    }

    public static void error(Throwable t, String msg) {
        Log.e(TAG, msg, t);
    }
}
