/*
 * Static front end that holds a single evaluator and routes calls from the native side to it.
 * initEvalute and startEvalute post their work to the UI thread of LJApplication.CurrentActivity.
 * There they parse the JSON, create, reuse or replace the evaluator by its company number, and
 * then delegate. Errors found here are sent through Cocos2dxHelper.SendJavaReturnBuf with first
 * argument 2000, the same call the evaluators use. initEvalute must have created an evaluator
 * before startEvalute can do anything.
 */
package com.lj.sdk.ise;

import android.util.Log;

import com.lj.ljshell.LJApplication;
import com.lj.ljshell.system.SystemPermission;
import com.lj.sdk.ise.lanvatia.ljLanvatiaEvaluator;
import com.lj.sdk.ise.iflytek.ljIflytekEvaluator;
import com.lj.sdk.ise.singsound.ljSingSoundEvaluator;
import com.lj.sdk.ise.tencent.ljTencentEvaluator;
import com.lj.sdk.ise.altemex.ljAltemexEvaluator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 语音分析组件接口<br>
 *
 * <ul>
 *   <li>语言分析组件的统一接口，目前提供以下服务商的实现
 *   <li>Lanvatia:驰声科技
 *   <li>Iflytek:讯飞
 *   <li>SingSound:致声科技
 *   <li>Tencent:腾讯
 *   <li>Altemex:云之声
 * </ul>
 */
public class ljLanguageEvaluator {
    /**
     * Only one evaluator exists at a time; switching to another company destroys the old one
     * first.
     */
    private static ljLanguageEvaluatorBase evaluator = null;

    /** 销毁语音分析 */
    public static void onDestroy() {
        if (evaluator != null) {
            evaluator.onDestroy();
            evaluator = null;
        }
    }

    /**
     * 初始化评测组件
     *
     * @param jsonString 要初始化的必要参数
     */
    public static void initEvalute(final String jsonString) {
        // Returns at once; the outcome arrives later through the init report.
        LJApplication.CurrentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ljLanguageEvaluator._initEvalute(jsonString);
                    }
                });
    }

    /**
     * 查询是否准备好
     *
     * @return 是否准备好
     */
    public static boolean isEvaluteReady() {
        if (evaluator == null) {
            return false;
        }

        return evaluator.isEvaluteReady();
    }

    /**
     * 开始分析
     *
     * @param jsonString 开始分析的必要参数
     * @return 操作码
     */
    public static int startEvalute(final String jsonString) {
        // Always returns 0. A failure found later on the UI thread is reported through
        // _reportError instead.
        LJApplication.CurrentActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        int resultCode = _startEvalute(jsonString);

                        // 如果操作错误，报告系统错误
                        if (resultCode != 0) {
                            _reportError();
                        }
                    }
                });
        return 0;
    }

    /**
     * 结束分析
     *
     * @return 操作码
     */
    public static int endEvalute() {
        // Runs on the caller's thread, not posted to the UI thread like init and start.
        if (evaluator != null) {
            return evaluator.endEvalute();
        }

        return 0;
    }

    // 具体的初始化操作
    private static void _initEvalute(String jsonString) {
        JSONObject jsonObj;
        int company;

        // 解析Json字符串
        try {
            jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
            company = jsonObj.getInt("company");
        } catch (JSONException e) {
            Log.e("ljLanguageEvaluator", "Fail to parser json. Json = " + jsonString);
            _reportInitException(-1);
            return;
        }

        // A ready evaluator of the same company is reused and only reports success again. One that
        // is not ready or belongs to another company is destroyed and rebuilt; for example, a
        // company 1 evaluator given company 3 is torn down and replaced.
        if (evaluator != null) {
            if (evaluator.isEvaluteReady() && evaluator.company == company) {
                evaluator.reportInitResult(true);
                return;
            } else {
                evaluator.onDestroy();
                evaluator = null;
            }
        }

        // 依照设置创建不同的分析实现
        switch (company) {
            // Any company number outside 0 to 4 leaves evaluator null and reaches the error report
            // below.
            case 0: // Iflytek
                evaluator = new ljIflytekEvaluator();
                break;
            case 1: // Lanvatia
                evaluator = new ljLanvatiaEvaluator();
                break;
            case 2:
                evaluator = new ljTencentEvaluator();
                break;
            case 3:
                evaluator = new ljSingSoundEvaluator();
                break;
            case 4:
                evaluator = new ljAltemexEvaluator();
                break;
        }

        // 没有正确的实现生成，直接返回错误
        if (evaluator == null) {
            Log.e("ljLanguageEvaluator", "Fail to create evaluate. Company = " + company);
            _reportInitException(-1);
            return;
        }

        // 执行初始化操作
        evaluator.company = company;
        // company is set just before this call, so reports sent during init already carry it. A
        // false return reports the failure with that company number.
        if (evaluator.initEvalute(jsonObj) == false) {
            _reportInitException(company);
        }
    }

    private static int _startEvalute(String jsonString) {
        JSONObject jsonObj;

        // 没有录音权限，直接返回错误
        if (!SystemPermission.QueryPermission.queryPermission("record_audio")) {
            return -1;
        }

        // 录音之前确保上一次的录音已经结束
        endEvalute();

        // 解析传入的JSON
        try {
            // endEvalute has already run at this point, so even a malformed request stops any
            // running session.
            jsonObj = (JSONObject) new JSONTokener(jsonString).nextValue();
        } catch (JSONException e) {
            Log.e("_startEvalute", "Fail to parser json. Json = " + jsonString);
            return -1;
        }

        // 尚未成功创建分析实现
        if (evaluator == null) {
            return -1;
        }

        // 执行开始
        evaluator.startEvalute(jsonObj);

        // The evaluator's return code is ignored; the evaluator reports its own failures. A 0 here
        // only means the request was handed over.
        return 0;
    }

    // 初始化操作强制返回分析类型和未知错误
    private static void _reportInitException(int company) {
        // Builds the message directly, since no evaluator may exist. company is -1 when parsing or
        // creation failed.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);
            jsonObject.put("result", 0);
            jsonObject.put("status", ljLanguageEvaluatorBase.EVALUTE_STATUS_INIT);
            jsonObject.put("company", company);

            byte[] bytes = jsonObject.toString().getBytes("UTF8");
            Cocos2dxHelper.SendJavaReturnBuf(2000, 0, 0, 0, bytes.length, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 系统错误
    private static void _reportError() {
        try {
            // Carries only code -1, with no company or status.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", -1);

            byte[] bytes = jsonObject.toString().getBytes("UTF8");
            Cocos2dxHelper.SendJavaReturnBuf(2000, 0, 0, 0, bytes.length, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
