/*
 * Wraps one private SharedPreferences file named in the constructor; boolean writes use apply(),
 * which updates memory at once and writes to disk in the background.
 */
package com.lj.ljshell;

import android.content.Context;
import android.content.SharedPreferences;

// SharedPreferences的简单封装：按名字打开一个配置文件
public class SPUtils {
    private SharedPreferences mPreferences;

    public SPUtils(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return mPreferences.contains(key);
    }

    public String getString(String key) {
        // Returns "" for a missing key, so telling an absent key from a stored empty value needs
        // contains().
        return mPreferences.getString(key, "");
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
