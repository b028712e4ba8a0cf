/*
 * Calls the static ljLanguageEvaluator entry points with JSON strings and reads the raw texts
 * posted to Cocos2dxHelper. In one sequence it checks these cases: a start without recording
 * permission fails, init with company 0 followed by a start yields volume reports, and re-init
 * with company 3 replaces the company-0 evaluator so that later messages carry company 3. An
 * unknown company makes init fail with company -1.
 */
package com.lj.sdk.ise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.lj.ljshell.ljshell;

import org.cocos2dx.host.Microphone;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ljLanguageEvaluatorTest {
    /**
     * Collects raw texts for the full ms, with no early stop and no id check, so a result counts
     * only if it arrives within that window.
     */
    private static List<String> returns(long ms) throws Exception {
        List<String> out = new ArrayList<String>();
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) out.add(r.text);
        }
        return out;
    }

    @Test
    public void initWithAnotherCompanyDestroysThePreviousEvaluator() throws Exception {
        // The activity is built inside the test, so the RECORD_AUDIO permission is not yet granted
        // for the first start.
        Robolectric.buildActivity(ljshell.class).setup();
        String start = "{\"language\":\"en_us\",\"type\":\"read_word\",\"text\":\"apple\",\"appsign\":\"k\",\"secertKey\":\"s\"}";
        Cocos2dxHelper.takeReturns();
        // 没有录音权限：开始即报错
        ljLanguageEvaluator.startEvalute(start);
        // Only code -1 is posted, with no company field, because no evaluator has been initialised
        // yet.
        assertEquals("[{\"code\":-1}]", returns(100).toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ljLanguageEvaluator.initEvalute("{\"company\":0}");
        assertEquals("[{\"code\":0,\"result\":0,\"status\":100,\"company\":0}]", returns(100).toString());
        Microphone.play(Microphone.voice(2000, 8000));
        ljLanguageEvaluator.startEvalute(start);
        String rec = returns(500).toString();
        // At least one status-0 volume report must appear, and some message must end with company
        // 0.
        assertTrue(rec, rec.contains("\"status\":0,\"volume\"") && rec.contains("\"company\":0}"));

        // 换成致声：讯飞的录音被取消，不再有它的返回
        ljLanguageEvaluator.initEvalute("{\"company\":3}");
        List<String> rs = returns(300);
        // Only the newest message in the window is checked, and it must be the company-3 init
        // reply.
        assertEquals("{\"code\":0,\"result\":0,\"status\":100,\"company\":3}", rs.get(rs.size() - 1));
        ljLanguageEvaluator.startEvalute(start);
        // Lets the company-3 recording run about half a second of real time before ending it.
        Thread.sleep(500);
        ljLanguageEvaluator.endEvalute();
        rs = returns(1500);
        // Every message after the end, including the result, must be tagged company 3, so any late
        // message from the cancelled company-0 recording fails here.
        for (String r : rs) assertTrue(r, r.endsWith("\"company\":3}"));
        assertEquals("apple", new JSONObject(new JSONObject(rs.get(rs.size() - 1)).getString("result")).getString("text"));

        // 未知的公司：初始化失败
        ljLanguageEvaluator.onDestroy();
        ljLanguageEvaluator.initEvalute("{\"company\":9}");
        assertEquals("[{\"code\":-1,\"result\":0,\"status\":100,\"company\":-1}]", returns(100).toString());
    }
}
