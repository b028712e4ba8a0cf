/*
 * Runs the score and sonant post-processors on hand-built result JSON strings and reads back the
 * details array. ScorePostProcess may raise low word scores depending on overall, rank, the word
 * itself and the improve-score flag on AIConfig. SonantPostProcess turns a voiced stop after "s"
 * into its voiceless pair in both the phone list and the stress label. The flag is reset to true
 * after each test because it lives on a shared config object.
 */
package com.lanvatia.cube.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvatia.AIConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostProcessTest {
    @After
    public void restore() {
        AIConfig.getInstance().setImproveScore(true);
    }

    /**
     * Builds three details, "the" 30, "apple" 30 and "of" 90, under the given overall and rank,
     * runs them through ScorePostProcess and returns the processed details.
     */
    private static JSONArray scored(int overall, int rank) throws Exception {
        String in = "{\"result\":{\"overall\":" + overall + ",\"rank\":" + rank + ",\"details\":["
                + "{\"char\":\"the\",\"score\":30},{\"char\":\"apple\",\"score\":30},{\"char\":\"of\",\"score\":90}]}}";
        return new JSONObject(new ScorePostProcess().process(in)).getJSONObject("result").getJSONArray("details");
    }

    @Test
    public void scoreRaisesLowImprovableWordsOnlyWhenAllowed() throws Exception {
        JSONArray details = scored(50, 100);
        int the = details.getJSONObject(0).getInt("score");
        // The raised score is checked against a range, 70 to 84, rather than a fixed value.
        assertTrue(String.valueOf(the), the >= 70 && the <= 84);
        // "apple" at the same low score stays at 30, so whether a score is raised depends on the
        // word as well as the score.
        assertEquals(30, details.getJSONObject(1).getInt("score"));
        assertEquals(90, details.getJSONObject(2).getInt("score"));
        // overall 0, rank 4 and the flag turned off each leave "the" at 30.
        assertEquals(30, scored(0, 100).getJSONObject(0).getInt("score"));
        assertEquals(30, scored(50, 4).getJSONObject(0).getInt("score"));
        AIConfig.getInstance().setImproveScore(false);
        assertEquals(30, scored(50, 100).getJSONObject(0).getInt("score"));
    }

    /**
     * Builds a word whose phones each score 60 and whose single stress entry joins the phones with
     * underscores: "s b ih n" gives "s_b_ih_n".
     */
    private static JSONObject word(String phones) throws Exception {
        JSONArray phone = new JSONArray();
        for (String p : phones.split(" ")) {
            phone.put(new JSONObject().put("char", p).put("score", 60));
        }
        String stress = "[{\"char\":\"" + phones.replace(' ', '_') + "\",\"score\":1}]";
        return new JSONObject().put("char", "w").put("phone", phone).put("stress", new JSONArray(stress));
    }

    @Test
    public void sonantVoicedStopAfterSBecomesVoiceless() throws Exception {
        JSONObject in = new JSONObject().put("result", new JSONObject().put("details",
                new JSONArray().put(word("s b ih n")).put(word("s d r iy m")).put(word("s d iy")).put(word("b ih n"))));
        JSONArray out = new JSONObject(new SonantPostProcess().process(in.toString()))
                .getJSONObject("result").getJSONArray("details");
        // "b" and "d" after "s" become "p" and "t"; "b ih n", with no leading "s", is left as it
        // is.
        String[] expect = {"s_p_ih_n", "s_t_r_iy_m", "s_t_iy", "b_ih_n"};
        for (int i = 0; i < expect.length; i++) {
            assertEquals(expect[i], out.getJSONObject(i).getJSONArray("stress").getJSONObject(0).getString("char"));
            // The rewritten second phone keeps its score of 60.
            assertEquals(60, out.getJSONObject(i).getJSONArray("phone").getJSONObject(1).getInt("score"));
        }
        // The phone entry itself is renamed, not just the stress label.
        assertEquals("p", out.getJSONObject(0).getJSONArray("phone").getJSONObject(1).getString("char"));
    }
}
