/*
 * Rewrites English phone-level results so that a voiced stop after "s" is reported as its
 * voiceless counterpart. process sends each "result.details" word through reviseSonantPhone, which
 * looks for "s" at index i in the "phone" array. If phone i+1 is in sonantList and phone i+2 is in
 * vowelList, or phones i+1 and i+2 are "d" and "r" and phone i+3 is a vowel, phone i+1 is replaced
 * through sonantMap, e.g. s,b,ih becomes s,p,ih and s,d,r,ae becomes s,t,r,ae. When any phone
 * changed, the word's "stress" groups are rebuilt from the new phones. The lookup tables are
 * static, filled once and shared by all instances.
 */
package com.lanvatia.cube.policy;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SonantPostProcess extends PostProcess {
    @Override
    public String process(String jsonResult) {
        JSONObject result;
        try {
            result = new JSONObject(jsonResult);
            if (!result.has("result")) {
                return jsonResult;
            }
            JSONObject r = result.getJSONObject("result");
            if (!r.has("details")) {
                return jsonResult;
            }
            JSONArray details = r.getJSONArray("details");
            int len = details.length();
            JSONArray arr = new JSONArray();
            for (int i = 0; i < len; i++) {
                JSONObject word = details.getJSONObject(i);
                // Details are replaced by a new array of revised words; any JSONException returns
                // the original string.
                arr.put(reviseSonantPhone(word));
            }
            r.put("details", arr);
            result.put("result", r);
            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    private JSONObject reviseSonantPhone(JSONObject wordsInfo) {

        if (wordsInfo == null) {
            return null;
        }
        try {
            if (!wordsInfo.has("phone")) {
                return wordsInfo;
            }
            JSONArray phone = wordsInfo.getJSONArray("phone");
            int len = phone.length();

            // A match needs "s" plus at least two following phones, so shorter arrays cannot
            // change.
            if (len < 3) {
                return wordsInfo;
            }
            // A cheap pre-check on the serialized text; it relies on org.json writing "char":"s"
            // with no spaces, and any array without it is returned untouched.
            if (!phone.toString().contains("\"char\":\"s\""))
                return wordsInfo;

            ArrayList<Integer> sIndexList = new ArrayList<Integer>();
            ArrayList<Integer> reviseIndexList = new ArrayList<Integer>();

            for (int i = 0; i < len; i++) {
                JSONObject temp = phone.getJSONObject(i);
                String cha = temp.getString("char");
                if ("s".equals(cha)) {

                    sIndexList.add(i);
                }
            }

            for (Integer index : sIndexList) {

                // Only an "s" with at least two phones after it can start a pattern.
                if (index + 2 < len) {

                    JSONObject afterS = phone.getJSONObject(index + 1);
                    JSONObject afterAfterS = phone.getJSONObject(index + 2);
                    String sAfterPhone = afterS.getString("char");
                    String afterSAfterPhone = afterAfterS.getString("char");

                    boolean afterSUsuallyConcat = sonantList.contains(sAfterPhone);
                    boolean afterSAfterPhoneIsVowel = vowelList.contains(afterSAfterPhone);
                    // a voiced phone between "s" and a vowel is marked for replacement by its voiceless form
                    if (afterSUsuallyConcat && afterSAfterPhoneIsVowel) {
                        reviseIndexList.add(index + 1);
                    }

                    // The first rule cannot catch "s d r vowel" because "r" is not in vowelList,
                    // so this second check looks one phone further for the vowel.
                    boolean afterSIsd = sAfterPhone.equals("d");
                    boolean afterSAfterIsr = afterSAfterPhone.equals("r");

                    if (afterSIsd && afterSAfterIsr && index + 3 < len) {
                        String phoneAfterR = phone.getJSONObject(index + 3).getString("char");

                        if (vowelList.contains(phoneAfterR)) {
                            reviseIndexList.add(index + 1);
                        }
                    }

                }
            }
            JSONArray arr = new JSONArray();
            boolean hasRevised = false;
            // Phones are copied in order; a replaced phone becomes a new object carrying only
            // "char" and "score", so any other fields on it are dropped.
            for (int k = 0; k < len; k++) {
                JSONObject obj = phone.getJSONObject(k);
                if (reviseIndexList.contains(k)) {
                    String c = obj.getString("char");
                    int score = obj.getInt("score");
                    if (sonantList.contains(c)) {
                        JSONObject newObj = new JSONObject();
                        newObj.put("char", sonantMap.get(c));
                        newObj.put("score", score);
                        arr.put(newObj);
                    } else if (c.equals("d")) {
                        JSONObject newObj = new JSONObject();
                        newObj.put("char", "t");
                        newObj.put("score", score);
                        arr.put(newObj);
                    } else {
                        continue;
                    }
                    hasRevised = true;
                } else {
                    arr.put(obj);
                }
            }
            wordsInfo.put("phone", arr);
            // Each stress entry's "char" is an underscore-joined run of phones; its part count n
            // takes the next n phones from the revised array, e.g. groups "s_d" and "r_ae" over
            // phones s,t,r,ae become "s_t" and "r_ae". If the groups cover more phones than exist,
            // the JSONException leaves the new phones with the old stress.
            if (wordsInfo.has("stress") && hasRevised) {
                JSONArray oldstress = wordsInfo.getJSONArray("stress");
                JSONArray newStress = new JSONArray();

                int tempOffest = 0;
                int oldstresslen = oldstress.length();
                for (int i = 0; i < oldstresslen; i++) {
                    JSONObject obj = oldstress.getJSONObject(i);
                    String stresschar = obj.getString("char");
                    String[] arraychar = stresschar.split("_");
                    int j;
                    StringBuilder sb = new StringBuilder();
                    for (j = 0; j < arraychar.length; j++) {
                        JSONObject w = arr.getJSONObject(j + tempOffest);
                        sb.append(w.getString("char"));
                        if (j != arraychar.length - 1) {
                            sb.append("_");
                        }
                    }
                    obj.put("char", sb.toString());
                    newStress.put(obj);
                    tempOffest += arraychar.length;
                }
                wordsInfo.put("stress", newStress);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wordsInfo;

    }

    String TAG = "SonantPostProcess";

    /**
     * sonantList holds the voiced phones that may be replaced, and sonantMap gives each one's
     * voiceless form: b to p, d to t, g to k, dr to tr.
     */
    private static ArrayList<String> sonantList = new ArrayList<>();
    private static ArrayList<String> vowelList = new ArrayList<>();
    private static HashMap<String, String> sonantMap = new HashMap<>();

    static {
        if (sonantList != null) {
            sonantList.add("b");
            sonantList.add("d");
            sonantList.add("g");
            sonantList.add("dr");
        }
        // Phones treated as vowels when deciding whether a voiced phone after "s" sits before a
        // vowel.
        if (vowelList != null) {
            vowelList.add("ih");
            vowelList.add("ax");
            vowelList.add("oh");
            vowelList.add("aa");
            vowelList.add("uh");
            vowelList.add("ah");
            vowelList.add("eh");
            vowelList.add("ae");
            vowelList.add("iy");
            vowelList.add("er");
            vowelList.add("axr");
            vowelList.add("ao");
            vowelList.add("uw");
            vowelList.add("y");
            vowelList.add("aa");
            vowelList.add("ey");
            vowelList.add("ay");
            vowelList.add("oy");
            vowelList.add("aw");
            vowelList.add("ow");
            vowelList.add("ia");
            vowelList.add("ea");
            vowelList.add("ua");
        }

        if (sonantMap != null) {
            sonantMap.put("b", "p");
            sonantMap.put("d", "t");
            sonantMap.put("g", "k");
            sonantMap.put("dr", "tr");
        }

    }


}
