/*
 * Adapts a third-party evaluation engine to the base evaluator. startEvalute reads five required
 * keys, builds a new engine with the app key and secret, and starts it with a listener whose
 * events become base-class reports; endEvalute stops a running engine and onDestroy cancels and
 * drops it.
 */
package com.lj.sdk.ise.tencent;

import android.util.Log;

import com.tencent.ise.TencentIseEngine;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 腾讯语音评分
 *
 * <ul>
 *   <li>使用腾讯云服务的评分功能：录音、音量、评分结果和录音文件
 * </ul>
 */
public class ljTencentEvaluator extends ljLanguageEvaluatorBase {
    protected TencentIseEngine engine = null;
    protected String evaText = "";

    public String appKey = "";
    public String secertKey = "";

    public ljTencentEvaluator() {
        isEvaluteReady = true;
    }

    @Override
    public void onDestroy() {
        // engine is null before the first start and after destroy, so both calls are skipped then.
        if (engine != null) {
            engine.cancel();
            engine = null;
        }
    }

    @Override
    public int startEvalute(JSONObject jsonObject) {
        String type = "read_sentence";

        try {
            // language is assigned before the other keys, so a failure at a later key still leaves
            // it changed.
            language = jsonObject.getString("language");
            type = jsonObject.getString("type");
            evaText = jsonObject.getString("text");

            appKey = jsonObject.getString("appsign");
            secertKey = jsonObject.getString("secertKey");
        } catch (JSONException e) {
            // 缺少参数：不用空的或上一次的文本和密钥开始
            reportCode(-1);
            return -1;
        }

        // Each start builds a fresh engine bound to the current activity and the keys just read.
        engine = new TencentIseEngine(LJApplication.CurrentActivity, appKey, secertKey);
        engine.start(language, type, evaText, listener);
        return 0;
    }

    @Override
    public int endEvalute() {
        // stop is sent only to an engine that reports it is running.
        if (engine != null && engine.isRunning()) {
            engine.stop();
        }

        return 0;
    }

    /**
     * The field initializer runs at construction, so the listener exists before any start.
     */
    protected TencentIseEngine.Listener listener = new TencentIseEngine.Listener() {
        @Override
        public void onBegin() {
            reportCode(EVALUTE_STATUS_RECORDING);
        }

        @Override
        public void onVolume(int volume) {
            reportVolume(volume);
        }

        @Override
        public void onEnd() {
            reportCode(0, EVALUTE_STATUS_RECORDED);
        }

        @Override
        public void onResult(String resultJson, String audioFile) {
            // Result JSON and the recorded file path are reported together, the audio tagged as
            // WAV.
            reportResult(resultJson, RESULT_TYPE_JSON, audioFile, AUDIO_TYPE_WAV);
        }

        @Override
        public void onError(int code, String message) {
            Log.e("ljTencentEvaluator", "Error " + code + ": " + message);
            // Code and message go only to the log; the caller receives -1.
            reportCode(-1);
        }
    };
}
