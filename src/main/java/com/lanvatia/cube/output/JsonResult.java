/*
 * Pairs an engine message type with its JSON text. Types 2 and 5 have named constants, and
 * isVadStatus2 parses the text on every call.
 */
package com.lanvatia.cube.output;

import org.json.JSONObject;

/**
 * 引擎返回的JSON消息：类型2为VAD/音量，类型5为最终结果
 */
public class JsonResult {
    public static final int TYPE_VAD = 2;
    public static final int TYPE_RESULT = 5;

    private final int jsonType;
    private final String jsonText;

    public JsonResult(int jsonType, String jsonText) {
        this.jsonType = jsonType;
        this.jsonText = jsonText;
    }

    public int getJsonType() {
        return jsonType;
    }

    public String getJsonText() {
        return jsonText;
    }

    /** vad_status为2：说话结束 */
    public boolean isVadStatus2() {
        try {
            // A missing vad_status yields -1, and text that is not a JSON object gives false
            // instead of throwing.
            return new JSONObject(jsonText).optInt("vad_status", -1) == 2;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return jsonType + " " + jsonText;
    }
}
