/*
 * Maps the SDK's numeric error codes to an English and a Chinese message and wraps the chosen pair
 * in an ErrorMsg. The static block fills the table once, when the class loads, through add.
 * getErrorMsg looks up a code and falls back to an unknown-error pair when the code is absent. It
 * returns a value object holding the code, the English text as reason and a language-selected
 * description, which toString renders in a JSON-like form.
 */
package com.lanvatia.cube.util.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK自身的错误码
 */
public class ErrorCode {
    /**
     * Maps each code to {English, Chinese}, with index 0 read as English and index 1 as Chinese by
     * getErrorMsg.
     */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<>();

    private static void add(int code, String en, String cn) {
        // A repeated code replaces the earlier entry.
        MESSAGES.put(code, new String[]{en, cn});
    }

    static {
        add(900000, "assignment queue busy", "任务队列忙，上一个任务尚未结束");
        add(912010, "initCore: context null", "初始化引擎：context为空");
        add(912011, "initCore: create param null", "初始化引擎：创建参数为空");
        add(912012, "initCore: callback null", "初始化引擎：回调为空");
        add(912013, "initCore: engine create failed", "初始化引擎：引擎创建失败");
        add(922010, "recordStart: context null", "开始录音：context为空");
        add(922011, "recordStart: engine null", "开始录音：引擎为空");
        add(922012, "recordStart: launch param null", "开始录音：启动参数为空");
        add(922013, "recordStart: callback null", "开始录音：回调为空");
        add(922014, "recordStart: engine invalid", "开始录音：引擎无效");
        add(922015, "recordStart: engine start failed", "开始录音：引擎启动失败");
        add(922016, "recordStart: no result in time", "开始录音：等待结果超时");
        add(923010, "recorder not initialized", "录音机未初始化");
        add(923011, "recorder not recording", "录音机未进入录音状态");
        add(932010, "synthStart: context null", "开始合成：context为空");
        add(932011, "synthStart: engine null", "开始合成：引擎为空");
        add(932012, "synthStart: param null", "开始合成：参数为空");
        add(932013, "synthStart: callback null", "开始合成：回调为空");
        add(932014, "synthStart: engine invalid", "开始合成：引擎无效");
        add(932015, "synth failed", "合成失败");
        add(940010, "replayStart: context null", "开始回放：context为空");
        add(940011, "replayStart: file null", "开始回放：文件为空");
        add(940012, "replayStart: callback null", "开始回放：回调为空");
        add(940013, "replayStart: file not exist", "开始回放：文件不存在");
        add(940014, "replayStart: player failed", "开始回放：播放失败");
        add(950010, "activation refused", "激活被拒绝");
        add(950011, "no serial number", "没有序列号");
    }

    /** lang: 1 英文，2 中文 */
    public static ErrorMsg getErrorMsg(int code, int lang) {
        String[] msg = MESSAGES.get(code);
        String en = msg == null ? "unknown error" : msg[0];
        String cn = msg == null ? "未知错误" : msg[1];
        // The reason is always English and only the description follows lang; any lang other than
        // 1 gives Chinese. For example, getErrorMsg(922016, 2) gives the reason "recordStart: no
        // result in time" with its Chinese text as the description.
        return new ErrorMsg(code, en, lang == 1 ? en : cn);
    }

    /**
     * Immutable result of one lookup.
     */
    public static class ErrorMsg {
        private final int errorId;
        private final String reason;
        private final String description;

        public ErrorMsg(int errorId, String reason, String description) {
            this.errorId = errorId;
            this.reason = reason;
            this.description = description;
        }

        public int getErrorId() {
            return errorId;
        }

        public String getReason() {
            return reason;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // The fields are inserted as they are, with no escaping.
            return "{\"errId\":" + errorId + ",\"reason\":\"" + reason + "\",\"description\":\"" + description + "\"}";
        }
    }
}
