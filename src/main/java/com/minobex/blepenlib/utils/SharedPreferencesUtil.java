/*
 * Stores strings in the private "blepenlib" preferences file. getInstance builds a new wrapper on
 * each call, but every wrapper reads the same preferences.
 */
package com.minobex.blepenlib.utils;

import android.content.Context;
import android.content.SharedPreferences;

// SDK自己的配置存储
public class SharedPreferencesUtil {
    private final SharedPreferences mSp;

    private SharedPreferencesUtil(Context context) {
        mSp = context.getSharedPreferences("blepenlib", Context.MODE_PRIVATE);
    }

    public static SharedPreferencesUtil getInstance(Context context) {
        return new SharedPreferencesUtil(context);
    }

    /**
     * apply saves asynchronously, yet a getSP right after already sees the new value.
     */
    public void putSP(String key, String value) {
        mSp.edit().putString(key, value).apply();
    }

    public String getSP(String key) {
        return mSp.getString(key, null);
    }
}
