/*
 * Turns Chinese text into space-separated pinyin. It strips all whitespace, posts the text
 * Base64-encoded to CoreService.pinyinServerUrl, and parses the JSON reply. On a reply with errno
 * 0 it stores the parsed origin object through service.setLastCnWord and joins the pinyin values
 * it contains. Any other reply, a parse error, or a failed request falls back to local JPinyin
 * conversion with tone numbers. The connection is disconnected in the finally block on every path.
 */
package com.lanvatia.core;

import android.util.Base64;

import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

class PinyinConvertTask implements Callable<String> {
    final CoreService service;
    final String text;

    PinyinConvertTask(CoreService service, String text) {
        this.service = service;
        this.text = text;
    }

    @Override
    public String call() throws Exception {
        return convertToPinyin();
    }

    public String convertToPinyin() throws Exception {
        HttpURLConnection connection = null;
        try {
            // Whitespace is removed before sending, so the server and the local fallback see the
            // same text.
            String pinyin = text.replaceAll("\\s", "");
            URL url = new URL(CoreService.pinyinServerUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // Both timeouts use the configured translate timeout, 5000 ms by default.
            connection.setConnectTimeout(service.getConfig().getTranslateTimeout());
            connection.setReadTimeout(service.getConfig().getTranslateTimeout());
            // getBytes uses the platform default charset. NO_WRAP keeps line breaks out of the
            // form body.
            String encodedText = Base64.encodeToString(pinyin.getBytes(), Base64.NO_WRAP);
            String postParams = String.format("word=%s&encode=utf-8", encodedText);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(postParams);
            wr.flush();
            wr.close();
            // readLine drops line breaks, so a JSON body spread over several lines is joined into
            // one string before parsing.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = in.readLine()) != null) {
                builder.append(line);
            }
            JSONObject jsonObject = new JSONObject(builder.toString());
            //valiate response
            if (jsonObject.has("error")) {
                try {
                    Object object = jsonObject.get("error");
                    if ((object instanceof JSONObject && ((JSONObject) object).getInt("errno") == 0)) {
                        if (jsonObject.has("data")) {
                            JSONObject dataObjc = jsonObject.getJSONObject("data");
                            if (dataObjc.has("origin")) {
                                JSONObject originObjc = new JSONObject(dataObjc.getString("origin"));
                                // Stored before "pinyin" is checked, so the last word is updated
                                // even when the reply carries no pinyin array.
                                service.setLastCnWord(originObjc);
                                if (originObjc.has("pinyin")) {
                                    // Each array element is an object whose values are pinyin;
                                    // values are trimmed and joined with single spaces within and
                                    // across elements. For example [{"k":"ni3"},{"m":"hao3"}]
                                    // gives "ni3 hao3".
                                    JSONArray array = originObjc.getJSONArray("pinyin");
                                    StringBuilder pinyinBuilder = new StringBuilder();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject pinyinObjc = array.getJSONObject(i);
                                        JSONArray words = pinyinObjc.names();
                                        for (int j = 0; j < words.length(); j++) {
                                            String word = words.getString(j);
                                            String wordPinyin = pinyinObjc.getString(word).trim();
                                            pinyinBuilder.append(wordPinyin);
                                            if (j < words.length() - 1) {
                                                pinyinBuilder.append(" ");
                                            }
                                        }
                                        if (i < array.length() - 1) {
                                            pinyinBuilder.append(" ");
                                        }
                                    }
                                    return pinyinBuilder.toString().trim();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Errors inside the success branch are only printed; control then falls
                    // through to the local conversion below.
                    e.printStackTrace();
                }
            }
            // no usable pinyin from the server: convert locally
            try {
                // Reached when "error" is missing, errno is not 0, a field is missing, or the
                // branch above threw.
                pinyin = text.replaceAll("\\s", "");
                // On PinyinException the whitespace-stripped text is returned unconverted.
                pinyin = PinyinHelper.convertToPinyinString(pinyin, " ", PinyinFormat.WITH_TONE_NUMBER);
            } catch (PinyinException pinyinException) {
                pinyinException.printStackTrace();
            }
            // The finally block still runs and disconnects before this value is returned.
            return pinyin;
        } catch (Exception e) {
            // request failed: fall back to local conversion below
        } finally {
            // Runs on every exit path, including the returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only when the request or the first JSON parse threw, for example on a timeout or
        // a non-JSON body; it repeats the same local conversion.
        String pinyin = text.replaceAll("\\s", "");
        try {
            pinyin = PinyinHelper.convertToPinyinString(pinyin, " ", PinyinFormat.WITH_TONE_NUMBER);
        } catch (PinyinException pinyinException) {
            pinyinException.printStackTrace();
        }
        return pinyin;
    }
}
