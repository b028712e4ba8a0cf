/*
 * Runs the company 4 evaluator against OralEvalServers with a fake microphone. run moves real time
 * and the looper clock forward together in 20 ms steps and records every return, asserting that
 * each has id 2000 and company 4. await repeats run in 50 ms slices until a return with the wanted
 * status appears. The test initialises the evaluator, starts it, starts it again while it records,
 * and ends it. It expects status 1 and status 2 with code 0, an mp3 audio path, a score above 50
 * for the sample text, volume updates and no code -1.
 */
package com.lj.sdk.ise.altemex;

import android.os.Looper;

import com.altemex.server.OralEvalServers;
import com.lj.ljshell.ljshell;

import org.cocos2dx.host.Microphone;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ljAltemexEvaluatorTest {
    /**
     * The start payload used for both starts.
     */
    static final String START = "{\"language\":\"en_us\",\"type\":\"read_sentence\",\"text\":\"good morning\","
            + "\"appsign\":\"key\",\"secertKey\":\"secret\"}";

    /** Lets ms pass (Robolectric's clock, which the SDK's handlers use, moved with it), keeping the 2000 returns. */
    private static String run(long ms, StringBuilder seen) throws Exception {
        // The do-while runs at least one step even for a very small ms; each step sleeps 20 ms of
        // real time, so background threads progress, then idles the looper by 20 ms.
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Cocos2dxHelper.Return r : Cocos2dxHelper.takeReturns()) {
                assertEquals(2000, r.id);
                assertEquals(4, new JSONObject(r.text).getInt("company"));
                seen.append(r.text).append('\n');
            }
        } while (System.currentTimeMillis() < end);
        return seen.toString();
    }

    /** Waits for the return with this status, as the game would. */
    private static JSONObject await(int status, StringBuilder seen) throws Exception {
        for (int i = 0; i < 300; i++) {
            // run returns the whole buffer, so lines seen in earlier slices are scanned again; a
            // line with no status counts as -9, which never matches.
            for (String line : run(50, seen).split("\n")) {
                if (!line.isEmpty() && new JSONObject(line).optInt("status", -9) == status) {
                    return new JSONObject(line);
                }
            }
        }
        throw new AssertionError("no status " + status + " in " + seen);
    }

    @Test
    public void company4_scoresASpokenText_andAStartDuringARecordingWorks() throws Exception {
        OralEvalServers.start();
        Robolectric.buildActivity(ljshell.class).setup();
        Cocos2dxHelper.takeReturns();

        // as ljLanguageEvaluator does for company 4: create, init, then endEvalute + startEvalute
        ljAltemexEvaluator evaluator = new ljAltemexEvaluator();
        evaluator.company = 4;
        assertTrue(evaluator.initEvalute(new JSONObject("{\"company\":4}")));
        // Initialisation answers with status 100 and code 0.
        assertEquals(0, await(100, new StringBuilder()).getInt("code"));

        // The fake microphone is fed a generated voice before recording starts.
        Microphone.play(Microphone.voice(3000, 8000));
        evaluator.endEvalute();
        evaluator.startEvalute(new JSONObject(START));
        // Lets the first start record for 600 ms before a second start replaces it.
        run(600, new StringBuilder());
        // a new start while the first one records: the first is dropped, the second scores
        evaluator.endEvalute();
        evaluator.startEvalute(new JSONObject(START));
        StringBuilder seen = new StringBuilder();
        // The second recording runs for 1.5 s before it is ended, and its returns are kept to look
        // for statuses 1 and 2.
        run(1500, seen);
        evaluator.endEvalute();
        assertEquals(0, await(1, seen).getInt("code"));
        JSONObject done = await(2, seen);
        assertEquals(0, done.getInt("code"));
        assertEquals("en_us", done.getString("language"));
        assertEquals("mp3", done.getString("audioType"));
        assertTrue(done.getString("audio").endsWith(".mp3"));
        // result is itself a JSON string holding the sample text and its score.
        JSONObject result = new JSONObject(done.getString("result"));
        assertEquals("good morning", result.getString("sample"));
        assertTrue(result.getInt("score") > 50);
        assertTrue(seen.toString(), seen.toString().contains("\"volume\":"));
        assertTrue(seen.toString(), !seen.toString().contains("\"code\":-1"));
    }
}
