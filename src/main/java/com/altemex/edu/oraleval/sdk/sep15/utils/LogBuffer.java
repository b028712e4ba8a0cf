/*
 * Logs to logcat and, when the instance was built with buffering, also keeps a timestamped copy in
 * memory. ONE is the process-wide instance. SETONE replaces it, which drops any text buffered so
 * far; code still holding the old instance keeps writing to it.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.util.Log;

// SDK的日志：总是写到logcat，bufferLog时另存一份在内存里，由 getLog 取出
public class LogBuffer {
    static final int MAX_CHARS = 256 * 1024;

    public static LogBuffer ONE = new LogBuffer(false);

    private final StringBuilder _buf;

    LogBuffer(boolean buffer) {
        _buf = buffer ? new StringBuilder() : null;
    }

    public static void SETONE(boolean bufferLog) {
        ONE = new LogBuffer(bufferLog);
    }

    private void add(String level, String tag, String msg) {
        if (_buf == null) {
            return;
        }
        synchronized (_buf) {
            // Once the buffer exceeds 256K chars, its older half is deleted before the next
            // append. For example, at 262,145 chars the first 131,072 are removed.
            if (_buf.length() > MAX_CHARS) {
                _buf.delete(0, _buf.length() / 2);
            }
            _buf.append(System.currentTimeMillis()).append(' ').append(level).append('/').append(tag)
                    .append(": ").append(msg).append('\n');
        }
    }

    public void d(String tag, String msg) {
        Log.d(tag, msg);
        add("D", tag, msg);
    }

    public void i(String tag, String msg) {
        Log.i(tag, msg);
        add("I", tag, msg);
    }

    public void w(String tag, String msg) {
        Log.w(tag, msg);
        add("W", tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, msg);
        add("E", tag, msg);
    }

    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        add("E", tag, msg + " " + t);
    }

    public String getString() {
        if (_buf == null) {
            return "";
        }
        synchronized (_buf) {
            return _buf.toString();
        }
    }
}
