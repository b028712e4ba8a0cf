/*
 * Converts objects to and from JSON through one shared Gson instance; Arbitrator uses object2Json
 * to serialise its upload log.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.google.gson.Gson;

public class JsonParseUtil {
    private static final Gson GSON = new Gson();

    // 解析失败返回null
    public static <T> T json2Object(String json, Class<T> cls) {
        try {
            return GSON.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    public static String object2Json(Object o) {
        return GSON.toJson(o);
    }
}
