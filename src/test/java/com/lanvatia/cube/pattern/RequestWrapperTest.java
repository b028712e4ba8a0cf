/*
 * Checks the JSON that RequestWrapper builds for word, sentence, prediction, question-answer,
 * Chinese and synthesis core types. common asserts the fields shared by the scored requests,
 * including the user id the test sets on AIConfig beforehand. Several enum names differ from the
 * wire names: en_pred_score serialises as "en.pred.exam" and en_sent_syn as "en.syn.sent".
 */
package com.lanvatia.cube.pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreType;
import com.lanvatia.cube.param.request.ScoreParam;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestWrapperTest {
    /**
     * precision is compared exactly (delta 0) and attachAudioUrl must be the integer 1; userId is
     * the value set in AIConfig.
     */
    private static void common(JSONObject json, String coreType) throws Exception {
        assertEquals(coreType, json.getString("coreType"));
        assertEquals(1.0, json.getDouble("precision"), 0);
        assertEquals(100, json.getInt("rank"));
        assertEquals(1, json.getInt("attachAudioUrl"));
        assertEquals("u1", json.getString("userId"));
    }

    @Test
    public void eachCoreTypeFamilySerialises() throws Exception {
        // Set first, because common expects this id in every request built below.
        AIConfig.getInstance().setUserId("u1");
        JSONObject word = new RequestWrapper(CoreType.en_word_score, "apple").toJsonObject();
        common(word, "en.word.score");
        assertEquals("apple", word.getString("refText"));
        assertEquals(0, word.getInt("relaxation_factor"));

        // getRequest exposes the ScoreParam so that sentence options can be set before
        // serialising.
        ScoreParam sent = new RequestWrapper(CoreType.en_sent_score, "I go home").getRequest();
        sent.setResultUseContiSpeechForEnSentScore(true);
        sent.setContiSpeechConnForEnSentScore(new Continue[]{new Continue("go", "home")});
        JSONObject json = sent.toJsonObject();
        common(json, "en.sent.score");
        assertEquals("I go home", json.getString("refText"));
        assertEquals(1, json.getJSONObject("result").getInt("use_contispeech"));
        // conn is an array of word pairs, so one Continue of "go" and "home" gives
        // [["go","home"]].
        assertEquals("[[\"go\",\"home\"]]", json.getJSONObject("contispeech").getJSONArray("conn").toString());

        ScoreParam pred = new RequestWrapper(CoreType.en_pred_score, "lm42").getRequest();
        pred.setClientParamsExtWordDetailsForEnPredScore(true);
        json = pred.toJsonObject();
        common(json, "en.pred.exam");
        // For prediction the text sits inside a refText object as its lm field instead of being a
        // plain string.
        assertEquals("lm42", json.getJSONObject("refText").getString("lm"));
        assertEquals(1, json.getJSONObject("client_params").getInt("ext_word_details"));

        JSONObject ref = new JSONObject("{\"question\":\"Where do you live?\",\"key\":[\"I live in Beijing\"]}");
        json = new RequestWrapper(CoreType.en_q3a5_exam, new RefText(ref)).toJsonObject();
        common(json, "en.q3a5.exam");
        // A RefText built from a JSON object comes out unchanged.
        assertEquals(ref.toString(), json.getJSONObject("refText").toString());

        json = new RequestWrapper(CoreType.cn_sent_score, "ni3 hao3").toJsonObject();
        common(json, "cn.sent.score");
        assertEquals("ni3 hao3", json.getString("refText"));
        // Chinese requests carry no relaxation_factor, which English word scoring sends as 0.
        assertFalse(json.has("relaxation_factor"));
        json = new RequestWrapper(CoreType.cn_word_score, "hao3").toJsonObject();
        assertEquals("cn.word.score", json.getString("coreType"));

        json = new RequestWrapper(CoreType.en_sent_syn, "Hello world").toJsonObject();
        assertEquals("en.syn.sent", json.getString("coreType"));
        assertEquals("Hello world", json.getString("refText"));
    }
}
