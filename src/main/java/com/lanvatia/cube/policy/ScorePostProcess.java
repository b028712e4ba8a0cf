/*
 * Raises low per-character scores in a scoring result's JSON. When "result.overall" is positive,
 * "result.rank" equals Rank.rank100's value and AIConfig's improve-score flag is set, every
 * "details" entry whose "char" ImproveScoreConstants reports as improvable and whose "score" is
 * below 70 gets a random score from 70 to 84. The four-argument overload ignores its extra
 * arguments and delegates to the one-argument form. Null or empty input, a root without "result",
 * and JSON errors all return the input unchanged.
 */
package com.lanvatia.cube.policy;

import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.util.constant.ImproveScoreConstants;

import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScorePostProcess extends PostProcess {

    static final String TAG = "ScorePostProcess";

    @Override
    public String process(String result) {


        if (AIConfig.getInstance().isAndroidDebug()) {

            Log.d(TAG, String.format(Locale.getDefault(), "before process:%s", result));
        }
        if (result == null || "".equals(result)) {
            return result;
        }
        try {
            JSONObject root = new JSONObject(result);
            if (!root.has("result")) {
                return result;
            }
            JSONObject jresult = root.getJSONObject("result");
            if (jresult != null) {
                Random random = new Random();
                // Both keys are read with getInt, so a missing "rank" or "overall" throws
                // JSONException and the original string is returned.
                int rank = jresult.getInt("rank");
                int overall = jresult.getInt("overall");
                if (overall > 0 && Rank.rank100.rank() == rank) {
                    if (AIConfig.getInstance().getImproveScroe()) {

                        JSONArray arry = jresult.getJSONArray("details");
                        if (arry != null) {
                            int length = arry.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jo = arry.getJSONObject(i);
                                String c = jo.getString("char");
                                int score = jo.getInt("score");
                                if (ImproveScoreConstants.isImprovable(c)) {
                                    if (score < 70) {
                                        // nextInt(15) yields 0 to 14, so a score of 55 becomes
                                        // some value from 70 to 84; scores of 70 and above are
                                        // left as they are.
                                        jo.put("score", random.nextInt(15) + 70);
                                    }
                                }
                            }
                        }

                    }

                }
                if (AIConfig.getInstance().isAndroidDebug()) {
                    Log.d(TAG, String.format(Locale.getDefault(), "after process:%s", root.toString()));
                }
                // The root is re-serialized even when no score changed, so key order and
                // formatting may differ from the input.
                return root.toString();
            }

        } catch (JSONException e) {
            if (AIConfig.getInstance().isAndroidDebug()) {
                Log.e(TAG, String.format(Locale.getDefault(), "process error:%s", e.getMessage()), e);
            }
        }


        return result;
    }

    /**
     * The core type, rank and proxy flag play no part; scoring decisions come only from the JSON
     * and AIConfig.
     */
    @Override
    public String process(String result, CoreType type, Rank rank, boolean proxy) {
        return process(result);
    }
}
