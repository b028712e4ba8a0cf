/*
 * Drives the three cloud evaluators (company codes 0, 2 and 3) directly, in the order
 * ljLanguageEvaluator calls them: init, then start with microphone voice queued, then end. It
 * checks the JSON messages each one posts back through Cocos2dxHelper. evaluate runs one
 * recording: it counts loud volume reports until one per 100 ms of voice has arrived, then ends
 * and waits for the scored result. returns pumps the main looper and collects the posted messages.
 * The tests share Cocos2dxHelper's return queue, so they drain it before a step whose first
 * message they check.
 */
package com.lj.sdk.ise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lj.ljshell.ljshell;
import com.lj.sdk.ise.iflytek.ljIflytekEvaluator;
import com.lj.sdk.ise.singsound.ljSingSoundEvaluator;
import com.lj.sdk.ise.tencent.ljTencentEvaluator;

import org.cocos2dx.host.Microphone;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// 讯飞(0)、腾讯(2)、致声(3)的评分：按ljLanguageEvaluator的调用顺序直接驱动
@RunWith(RobolectricTestRunner.class)
public class ljCloudEvaluatorsTest {
    @Before
    public void setUp() {
        // Creates and resumes a fresh ljshell activity before each test.
        Robolectric.buildActivity(ljshell.class).setup();
    }

    /**
     * Polls for up to ms milliseconds in 20 ms steps and parses each returned text as JSON, and
     * every return must carry id 2000. With until set it stops early once the newest message has
     * that key, so returns(5000, "result") ends as soon as the result arrives instead of after 5
     * s.
     */
    private static List<JSONObject> returns(long ms, String until) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Posted callbacks run only when the paused main looper is idled, so without this no
            // returns would ever show up.
            shadowOf(Looper.getMainLooper()).idle();
            for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) {
                assertEquals(2000, r.id);
                out.add(new JSONObject(r.text));
            }
            if (until != null && !out.isEmpty() && out.get(out.size() - 1).has(until)) break;
        }
        return out;
    }

    /**
     * Returns the parsed "result" of one recording. The loop ends after voiceMs / 100 reports with
     * volume above 60, or after 10 s. For the 800 ms word that is 8 loud reports, and for the 400
     * ms sentence it is 4.
     */
    private static JSONObject evaluate(ljLanguageEvaluatorBase ev, int company, String start, int voiceMs) throws Exception {
        // Ends any session still running on this evaluator, so the start below begins a new one.
        ev.endEvalute();
        Microphone.play(Microphone.voice(voiceMs, 8000));
        ev.startEvalute(new JSONObject(start));
        List<JSONObject> rs = new ArrayList<JSONObject>();
        int loud = 0;
        for (long end = System.currentTimeMillis() + 10000; loud < voiceMs / 100 && System.currentTimeMillis() < end; ) {
            for (JSONObject r : returns(50, null)) {
                rs.add(r);
                if (r.optInt("volume") > 60) loud++;
            }
        }
        // The first message after a start must be the bare acknowledgement with code 0 and the
        // company, with nothing else in it.
        assertEquals("{\"code\":0,\"company\":" + company + "}", rs.get(0).toString());
        // Exactly one loud report per 100 ms of voice is expected. The loop stops at that count,
        // but reports that came in the same 50 ms batch still raise it, so extra loud reports fail
        // here.
        assertEquals(voiceMs / 100, loud);
        ev.endEvalute();
        // After ending, it waits up to 5 s for the message with "result". The one before it must
        // be the status-1 end of recording, and the last one the status-2 result.
        rs = returns(5000, "result");
        assertEquals(1, rs.get(rs.size() - 2).getInt("status"));     // 录音结束
        JSONObject result = rs.get(rs.size() - 1);
        assertEquals(company, result.getInt("company"));
        assertEquals(2, result.getInt("status"));
        assertEquals("wav", result.getString("audioType"));
        // The saved wav must be larger than a 44-byte header plus 32 bytes per ms of voice, for
        // example 44 + 800 * 32 = 25644 bytes for the word.
        assertTrue(new File(result.getString("audio")).length() > 44 + voiceMs * 32);
        // "result" holds a JSON document as a string, so it is parsed a second time.
        return new JSONObject(result.getString("result"));
    }

    @Test
    public void eachCompanyInitsRecordsAndScores() throws Exception {
        // Evaluators and company codes are paired by index, and each evaluator gets its code
        // before init.
        ljLanguageEvaluatorBase[] evs = {new ljIflytekEvaluator(), new ljTencentEvaluator(), new ljSingSoundEvaluator()};
        int[] companies = {0, 2, 3};
        for (int i = 0; i < evs.length; i++) {
            ljLanguageEvaluatorBase ev = evs[i];
            ev.company = companies[i];
            // Drains messages left over from earlier steps, so get(0) below is this init's reply.
            Cocos2dxHelper.takeReturns();
            assertTrue(ev.initEvalute(new JSONObject().put("company", companies[i])));
            assertEquals("{\"code\":0,\"result\":0,\"status\":100,\"company\":" + companies[i] + "}",
                    Cocos2dxHelper.takeReturns().get(0).text);

            JSONObject r = evaluate(ev, companies[i], "{\"language\":\"en_us\",\"type\":\"read_word\",\"text\":\"apple\",\"appsign\":\"k\",\"secertKey\":\"s\"}", 800);
            assertEquals("apple", r.getString("text"));
            assertTrue(r.toString(), r.getInt("overall") > 80);
            // Six characters with punctuation are expected to yield four word entries, the fourth
            // being 界.
            r = evaluate(ev, companies[i], "{\"language\":\"zh_cn\",\"type\":\"read_sentence\",\"text\":\"你好，世界。\",\"appsign\":\"k\",\"secertKey\":\"s\"}", 400);
            JSONArray words = r.getJSONArray("words");
            assertEquals(4, words.length());
            assertEquals("界", words.getJSONObject(3).getString("word"));
            // 声音只够半句：总分降低
            assertTrue(r.toString(), r.getInt("overall") < 60);
            // 缺少text：不沿用上一次的文本和密钥，直接报错
            assertEquals(-1, ev.startEvalute(new JSONObject("{\"language\":\"en_us\",\"type\":\"read_word\"}")));
            // Within 300 ms the failed start must post only code -1 with the company, and no
            // status or volume messages.
            assertEquals("[{\"code\":-1,\"company\":" + companies[i] + "}]", returns(300, null).toString());
            // Releases this evaluator before the next company is tested.
            ev.onDestroy();
        }
    }

    @Test
    public void startWithoutTextReadsNoKeysAndFails() throws Exception {
        // A fresh evaluator that was never initialised gets keys but no text, and the last message
        // within 2 s must be code -1 for company 2.
        ljLanguageEvaluatorBase ev = new ljTencentEvaluator();
        ev.company = 2;
        ev.startEvalute(new JSONObject("{\"language\":\"en_us\",\"type\":\"read_word\",\"appsign\":\"k\",\"secertKey\":\"s\"}"));
        List<JSONObject> rs = returns(2000, "code");
        assertEquals("{\"code\":-1,\"company\":2}", rs.get(rs.size() - 1).toString());
    }
}
