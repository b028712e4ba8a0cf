/*
 * Drives the company 1 evaluator against LanvatiaServer and a fake microphone. until drains the
 * returns into a list, then removes and returns the first one with the wanted status; returns that
 * arrive early are kept for a later wait. evaluate clears the list, plays a voice sized to the
 * text, starts the evaluator and waits for status 0, sleeps, ends it, and waits for status 2
 * before handing back the inner result. A second test checks that a resource directory left
 * without its files is extracted again.
 */
package com.lj.sdk.ise.lanvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.lanvatia.cube.util.FileHelper;
import com.lj.ljshell.ljshell;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.host.LanvatiaServer;
import org.cocos2dx.host.Microphone;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives ljLanvatiaEvaluator with the calls ljLanguageEvaluator makes for "company":1. */
@RunWith(RobolectricTestRunner.class)
public class ljLanvatiaEvaluatorTest {
    /**
     * Returns received but not yet matched; evaluate clears them at the start of each run.
     */
    private final List<JSONObject> returns = new ArrayList<>();

    /** Runs the main looper until a 2000 return with the given status comes (or 20 s pass). */
    private JSONObject until(int status) throws Exception {
        // Drains the returns before searching, so ones delivered during the last idle are seen;
        // removing inside the for-each only works because the method returns right after.
        for (int i = 0; i < 400; i++) {
            for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) {
                assertEquals(2000, r.id);
                returns.add(new JSONObject(r.text));
            }
            for (JSONObject json : returns) {
                if (json.optInt("status", -9) == status) {
                    returns.remove(json);
                    return json;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        throw new AssertionError("no status " + status + " in " + returns);
    }

    private JSONObject evaluate(ljLanvatiaEvaluator evaluator, String language, String type, String text) throws Exception {
        returns.clear();
        // Voice length and sleep both scale with the text: for "apple" the sleep is 5×120 + 400 =
        // 1000 ms.
        Microphone.play(Microphone.voice(text.length() * 120, 8000));
        evaluator.startEvalute(new JSONObject().put("language", language).put("type", type).put("text", text)
                .put("appsign", "ak").put("secertKey", "sk"));
        // The start answer, status 0, carries company 1.
        assertEquals(1, until(0).getInt("company"));
        Thread.sleep(text.length() * 120 + 400);
        evaluator.endEvalute();
        JSONObject done = until(2);
        assertEquals(0, done.getInt("code"));
        assertEquals(language, done.getString("language"));
        // The audio path must point to a file that is not empty.
        assertTrue(new File(done.getString("audio")).length() > 0);
        assertTrue(returns.toString(), returns.toString().contains("\"volume\""));
        // The result field is a JSON string whose inner result object holds overall and details.
        return new JSONObject(done.getString("result")).getJSONObject("result");
    }

    @Test
    public void initRecordAndScoreWordSentenceAndChapter() throws Exception {
        LanvatiaServer.start();
        Activity activity = Robolectric.buildActivity(ljshell.class).setup().get();
        // Recording permission is granted after setup and before init.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Cocos2dxHelper.takeReturns();
        ljLanvatiaEvaluator evaluator = new ljLanvatiaEvaluator();
        evaluator.company = 1;
        evaluator.initEvalute(new JSONObject("{\"company\":1}"));
        JSONObject init = until(100);
        assertEquals(0, init.getInt("code"));

        JSONObject word = evaluate(evaluator, "en_us", "read_word", "apple");
        assertTrue(word.getInt("overall") > 0);
        JSONObject apple = word.getJSONArray("details").getJSONObject(0);
        assertEquals("apple", apple.getString("char"));
        assertTrue(apple.getJSONArray("phone").length() > 2);

        JSONObject sentence = evaluate(evaluator, "en_us", "read_sentence", "I like apples");
        // Three words in the sentence give three detail entries.
        assertEquals(3, sentence.getJSONArray("details").length());

        // A Chinese chapter is expected to give one detail per character, e.g. the second as hao3
        // with cnword 好.
        JSONArray chapter = evaluate(evaluator, "zh_cn", "read_chapter", "你好世界").getJSONArray("details");
        assertEquals(4, chapter.length());
        assertEquals("hao3", chapter.getJSONObject(1).getString("char"));
        assertEquals("好", chapter.getJSONObject(1).getString("cnword"));
        // Releases the evaluator at the end of the test.
        evaluator.onDestroy();
    }

    @Test
    public void resourcesLeftHalfExtractedAreExtractedAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // 上次解压到一半就失败（如磁盘满）：目录在，文件不全
        File bin = new File(context.getFilesDir(), "vad/bin/vad.0.9/vad.0.9.bin");
        // Creates the directory tree but not the file, as if an earlier extraction stopped
        // partway.
        assertTrue(bin.getParentFile().mkdirs());
        FileHelper.extractResourceOnce(context, "vad.zip");
        // A file length of 4 shows the file was extracted even though its directory already
        // existed.
        assertEquals(4, bin.length());
    }
}
