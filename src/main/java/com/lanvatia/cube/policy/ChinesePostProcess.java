/*
 * Adds a "cnword" field to each entry of a result's "result.details" array, holding the Chinese
 * character at the same position, taken from the last Chinese text that CoreService recorded. If
 * that value is a JSONObject, the keys of its "pinyin" objects are expanded into per-character
 * CnWordPair entries. Otherwise it is treated as a string, converted with CnTextUtil and split
 * into single UTF-16 units by cnwordSplit. Characters are matched to details purely by position,
 * and only when the two counts are equal. When input is missing or a JSON step throws, the
 * original result string is returned.
 */
package com.lanvatia.cube.policy;

import android.text.SpannableString;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreService;
import com.lanvatia.cube.util.CnTextUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChinesePostProcess extends PostProcess {
    private static final String TAG = "ChinesePostProcess";


    @Override
    public String process(String result) {


        if (AIConfig.getInstance().isAndroidDebug()) {

            Log.d(TAG, String.format(Locale.getDefault(), "before process:%s", result));
        }
        //如果之前测评的中文文本为空，则返回原数据
        Object o = CoreService.getInstance().getLastCnWord();
        // With no recorded Chinese text there is nothing to align, so the result passes through as
        // given.
        if (o == null) {
            return result;
        }
        if (o instanceof JSONObject) {
            try {
                JSONObject json = (JSONObject) o;
                SpannableString spannableString = null;
                JSONArray pinyinArray;
                // "chn_input" only has to be present; its converted text is not used further,
                // because the characters are read from the "pinyin" keys.
                if (json.has("chn_input")) {
                    spannableString = new SpannableString(CnTextUtil.convert(json.getString("chn_input")));
                }
                if (json.has("pinyin")) {
                    pinyinArray = json.getJSONArray("pinyin");
                } else pinyinArray = null;
                if (spannableString == null || pinyinArray == null) {
                    return result;
                }
                JSONObject jresult = new JSONObject(result);
                JSONArray details = null;

                if (jresult.has("result")) {
                    JSONObject jo = jresult.getJSONObject("result");
                    if (jo.has("details")) {
                        details = jo.getJSONArray("details");
                    }
                }
                // An absent or empty details array leaves nothing to annotate.
                if (details == null || details.length() == 0) {
                    return result;
                }

                // LinkedList keeps document order: each element of "pinyin" is an object mapping a
                // word to its space-separated syllables, and pairs are appended in the order the
                // keys are visited.
                List<CnWordPair> cnWordPairs = new LinkedList<CnWordPair>();
                for (int i = 0; i < pinyinArray.length(); i++) {
                    JSONObject temp = pinyinArray.getJSONObject(i);
                    JSONArray names = temp.names();
                    for (int z = 0; z < names.length(); z++) {
                        String name = names.getString(z).trim();
                        String pin = temp.getString(name).trim();
                        // matches() tests the whole string, so only a one-character name made of a
                        // letter, digit or underscore takes this path; it gets one pair per
                        // syllable token, e.g. "a" with "ei a" yields two pairs whose character is
                        // "a".
                        if (name.matches("\\w")) {
                            for (int y = 0; y < pin.split("\\s+").length; y++) {
                                cnWordPairs.add(new CnWordPair(name, pin.split("\\s+")[y]));
                            }
                            continue;
                        }
                        SpannableString word = new SpannableString(name);
                        // A multi-character word is split into UTF-16 units, each paired with the
                        // syllable at the same index, e.g. "你好" with "ni3 hao3" gives ("你","ni3")
                        // and ("好","hao3"); fewer syllables than characters throws, which the
                        // catch turns into returning the original string.
                        if (word.length() > 1) {
                            for (int j = 0; j < word.length(); j++) {
                                cnWordPairs.add(new CnWordPair(word.subSequence(j, j + 1).toString(), pin.split("\\s+")[j]));
                            }
                        } else {

                            cnWordPairs.add(new CnWordPair(name, pin));
                        }

                    }
                }

                // When the counts differ the details stay untouched, but the re-serialized JSON is
                // still returned.
                if (cnWordPairs.size() == details.length()) {
                    for (int i = 0; i < details.length(); i++) {
                        JSONObject jo = details.getJSONObject(i);
                        jo.put("cnword", cnWordPairs.get(i).getCharacter());
                    }
                }

                return jresult.toString();


            } catch (Exception e) {
                if (AIConfig.getInstance().isAndroidDebug()) {
                    Log.e(TAG, "", e);
                }
            }
        } else {

            String cnword = CnTextUtil.convert((String) o);

            try {
                String[] characters = cnwordSplit(cnword);


                JSONObject jresult = new JSONObject(result);
                if (jresult.has("result")) {
                    JSONObject jo = jresult.getJSONObject("result");
                    if (jo.has("details")) {
                        JSONArray ja = jo.getJSONArray("details");
                        // Characters are written only when their count equals the number of
                        // details, so a partial mismatch adds nothing.
                        if (characters.length == ja.length()) {
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject obj = ja.getJSONObject(i);
                                if (i <= characters.length) {
                                    obj.put("cnword", characters[i]);
                                }
                            }
                        }
                    }

                }
                if (AIConfig.getInstance().isAndroidDebug()) {
                    Log.d(TAG, String.format(Locale.getDefault(), "after process:%s", jresult.toString()));
                }
                return jresult.toString();
            } catch (Exception e) {
                if (AIConfig.getInstance().isAndroidDebug()) {
                    Log.e(TAG, String.format(Locale.getDefault(), "process error:%s", e.getMessage()), e);
                }
            }
        }
        return result;
    }



    /**
     * Encodes the text as UTF-16BE and decodes each 2-byte pair back into a one-unit string, e.g.
     * "你好" gives 4 bytes and then ["你","好"]. Null, empty text, an odd byte count or an encoding
     * failure yields a one-element array holding the text itself.
     */
    private String[] cnwordSplit(String text) {
        if (text != null && !"".equals(text)) {
            String[] result = null;
            try {
                byte[] bs = text.getBytes("UTF-16BE");
                if (bs.length % 2 == 0) {
                    result = new String[bs.length / 2];
                    byte[] tmp = new byte[2];
                    for (int i = 0; i < result.length; i++) {
                        tmp[0] = bs[i * 2];
                        tmp[1] = bs[i * 2 + 1];
                        result[i] = new String(tmp, 0, 2, "UTF-16BE");
                    }
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new String[]{text};
    }

    /**
     * Pairs one character with its pinyin syllable; process reads only the character, and toString
     * joins both with "---".
     */
    private class CnWordPair {
        private String character;
        private String pinyin;

        private CnWordPair(String character, String pinyin) {
            super();
            setCharacter(character);
            setPinyin(pinyin);
        }

        public String getCharacter() {
            return character;
        }

        public void setCharacter(String character) {
            this.character = character;
        }

        public String getPinyin() {
            return pinyin;
        }

        public void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }

        @Override
        public String toString() {
            return getCharacter() + "---" + getPinyin();
        }
    }
}
