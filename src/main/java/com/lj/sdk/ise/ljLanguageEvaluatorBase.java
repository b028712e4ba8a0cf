/*
 * Base class for the evaluators. It stores the company, language and ready flag, and turns every
 * report into a JSON message. SendJavaReturnBuf stamps each message with the company and sends it
 * to the native side as UTF-8 bytes. Subclasses override initEvalute, startEvalute, endEvalute and
 * onDestroy; the default versions do no engine work and return success.
 */
package com.lj.sdk.ise;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * 语音组件基类
 *
 * <ul>
 *   <li>处理当前的语音组件的一些基础组件
 *   <li>如:音量，返回值等等
 * </ul>
 */
public class ljLanguageEvaluatorBase {
    public static final String AUDIO_TYPE_PCM = "pcm";
    public static final String AUDIO_TYPE_WAV = "wav";
    public static final String AUDIO_TYPE_AMR = "amr";
    public static final String AUDIO_TYPE_MP3 = "mp3";

    public static final int RESULT_TYPE_JSON = 1;
    public static final int RESULT_TYPE_XML = 2;

    /**
     * Set by ljLanguageEvaluator before initEvalute, and added to every message this class sends.
     */
    public int company = 0;

    /** 初始化 */
    public static final int EVALUTE_STATUS_INIT = 100;

    public static final int EVALUTE_STATUS_RECORDING = 0;

    /** 开始评分 */
    public static final int EVALUTE_STATUS_RECORDED = 1;

    /** 评分完成 */
    public static final int EVALUTE_STATUS_COMPLETE = 2;

    /**
     * reportResult copies this into every result message.
     */
    public String language = "en_us";

    protected boolean isEvaluteReady = false;

    /**
     * Reports success only when already ready, and returns true either way, so nothing is sent
     * here for an evaluator that is not yet ready.
     */
    public boolean initEvalute(JSONObject jsonObject) {
        if (isEvaluteReady == true) {
            reportInitResult(true);
        }
        return true;
    }

    public boolean isEvaluteReady() {
        return isEvaluteReady;
    }

    public void onDestroy() {}

    public int startEvalute(JSONObject jsonObject) {
        return 0;
    }

    public int endEvalute() {
        return 0;
    }

    // 报告初始化结果
    public void reportInitResult(boolean isSuccess) {
        // Sets the ready flag as well as reporting it, so isEvaluteReady reflects the last init
        // outcome.
        isEvaluteReady = isSuccess;
        // Every report method swallows exceptions, so a failure to build or send a message is
        // silent.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", isSuccess ? 0 : -1);
            jsonObject.put("result", 0);
            jsonObject.put("status", EVALUTE_STATUS_INIT);

            SendJavaReturnBuf(jsonObject);
        } catch (Exception e) {
        }
    }

    // 报告错误
    public void reportCode(int resultCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", resultCode);

            SendJavaReturnBuf(jsonObject);
        } catch (Exception e) {
        }
    }

    // 报告状态
    public void reportCode(int resultCode, int resultStatus) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", resultCode);
            jsonObject.put("status", resultStatus);

            SendJavaReturnBuf(jsonObject);
        } catch (Exception e) {
        }
    }

    // 报告结果
    public void reportResult(
            String evaluteResult, int resultType, String fileName, String recordType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", evaluteResult); // 评分结果
            jsonObject.put("rettype", resultType); // 评分结果类型
            jsonObject.put("audio", fileName); // 评分录音
            jsonObject.put("audioType", recordType); // 评分录音格式
            jsonObject.put("language", language); // 评分语言
            // A result always goes out as status COMPLETE with code 0.
            jsonObject.put("status", EVALUTE_STATUS_COMPLETE); // 评分完成状态
            jsonObject.put("code", 0); // 评分成功

            SendJavaReturnBuf(jsonObject);
        } catch (Exception e) {
        }
    }

    // 报告音量
    public void reportVolume(int volume) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 0);
            jsonObject.put("result", 0);
            jsonObject.put("status", EVALUTE_STATUS_RECORDING);
            jsonObject.put("volume", volume);

            SendJavaReturnBuf(jsonObject);
        } catch (Exception e) {
        }
    }

    public void SendJavaReturnBuf(JSONObject jsonObject) {
        try {
            // Adds company to the caller's own object, so the passed JSON is changed before it is
            // encoded.
            jsonObject.put("company", company); // 评分返回组件
            byte[] bytes = jsonObject.toString().getBytes("UTF8");
            Cocos2dxHelper.SendJavaReturnBuf(2000, 0, 0, 0, bytes.length, bytes);
        } catch (Exception e) {
        }
    }
}
