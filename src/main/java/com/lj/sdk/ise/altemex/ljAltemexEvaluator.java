/*
 * Runs one evaluation session at a time through IOralEvalSDK and turns its callbacks into
 * base-class reports. The sdk field holds the running session under the object lock: startEvalute
 * cancels and joins any earlier session before starting a new one, endEvalute asks the current one
 * to stop, and the end callbacks clear the field only if it still refers to the session that
 * ended.
 */
package com.lj.sdk.ise.altemex;

import android.util.Log;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.lj.ljshell.LJApplication;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Altemex(云之声)口语评测
 *
 * <ul>
 *   <li>每次开始创建一个评测对象，录音、上传并评分
 *   <li>结果通过基类的report*返回给游戏
 * </ul>
 */
public class ljAltemexEvaluator extends ljLanguageEvaluatorBase implements IOralEvalSDK.ICallback {
    static final String TAG = "ljAltemexEvaluator";

    // 说话前最多等待的静音、说完后多长的静音算结束，毫秒
    public static int vadBeforeMs = 5000;
    /**
     * Public statics shared by every instance and read at each start, so a change applies from the
     * next session on.
     */
    public static int vadAfterMs = 2000;

    protected IOralEvalSDK sdk = null;
    protected String evaText = "";

    public String appKey = "";
    public String secertKey = "";

    public ljAltemexEvaluator() {
        // Marked ready at construction; no separate init step is required.
        isEvaluteReady = true;
    }

    @Override
    public void onDestroy() {
        // takeSdk clears the field before cancel, so the cancelled session's onCancel finds no
        // match in ended().
        IOralEvalSDK running = takeSdk();
        if (running != null) {
            running.cancel();
        }
    }

    @Override
    public int startEvalute(JSONObject jsonObject) {
        String type = "read_sentence";

        // All five keys are required; language is assigned first, so a failure at a later key
        // still leaves language changed.
        try {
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

        // 上一次的评测还没结束：取消并等它结束，才能开始新的一次
        IOralEvalSDK last = takeSdk();
        if (last != null) {
            last.cancel();
            last.join();
        }

        OralEvalSDKFactory.StartConfig cfg = new OralEvalSDKFactory.StartConfig(evaText);
        cfg.setAppKey(appKey);
        cfg.setSecret(secertKey);
        // "zh_cn" selects OnlineCH; any other language value selects OnlineUS.
        cfg.setOralEvalMode("zh_cn".equals(language) ? OralEvalEnum.OnlineCH : OralEvalEnum.OnlineUS);
        cfg.setServiceType(type);
        cfg.setVadEnable(true);
        cfg.setVadBeforeMs(vadBeforeMs);
        cfg.setVadAfterMs(vadAfterMs);

        // Assigned under the lock that takeSdk, ended and endEvalute use when reading or clearing
        // the field.
        synchronized (this) {
            sdk = OralEvalSDKFactory.start(LJApplication.CurrentActivity, cfg, this);
        }
        return 0;
    }

    @Override
    public int endEvalute() {
        IOralEvalSDK running;
        synchronized (this) {
            // Only the read is locked; stop is called after the lock is released.
            running = sdk;
        }
        if (running != null) {
            running.stop();
        }
        return 0;
    }

    private synchronized IOralEvalSDK takeSdk() {
        IOralEvalSDK running = sdk;
        sdk = null;
        return running;
    }

    // 本次评测已结束
    private synchronized void ended(IOralEvalSDK who) {
        // Identity check: if session A ends after session B replaced it, sdk holds B, so B is
        // kept.
        if (sdk == who) {
            sdk = null;
        }
    }

    @Override
    public void onStart(IOralEvalSDK who, int audioId) {
        reportCode(EVALUTE_STATUS_RECORDING);
    }

    @Override
    public void onVolume(IOralEvalSDK who, int volume) {
        reportVolume(volume);
    }

    /**
     * Encoded audio is not used here; the result reports the audio by url instead.
     */
    @Override
    public void onOpusData(IOralEvalSDK who, byte[] data, int offset, int len) {
    }

    @Override
    public void onStopRecord(IOralEvalSDK who, IOralEvalSDK.EndReason reason) {
        reportCode(0, EVALUTE_STATUS_RECORDED);
    }

    @Override
    public void onStop(IOralEvalSDK who, String result, boolean isOffline, String url, IOralEvalSDK.EndReason reason) {
        ended(who);
        // The url from the SDK is reported as the audio reference, tagged as MP3.
        reportResult(result, RESULT_TYPE_JSON, url, AUDIO_TYPE_MP3);
    }

    @Override
    public void onCancel(IOralEvalSDK who) {
        ended(who);
    }

    @Override
    public void onError(IOralEvalSDK who, SDKError err, IOralEvalSDK.OfflineSDKError ofErr) {
        Log.d(TAG, "error: " + err + " " + ofErr);
        ended(who);
        // Error details go only to the log; the caller receives -1.
        reportCode(-1);
    }
}
