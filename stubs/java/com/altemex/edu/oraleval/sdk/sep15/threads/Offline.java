// Stand-in for the SDK's offline scoring engine (a native library, not in this repository): plain, it scores from
// the text and the PCM it was given, with the energy rule of score() below, which the stand-in servers use too.
package com.altemex.edu.oraleval.sdk.sep15.threads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Offline {
    static final int FRAME = 320;              // 20 ms of 16 kHz mono 16-bit
    static final int FRAME_MS = 20;
    static final int VOICED_ENERGY = 300;      // mean absolute amplitude of a voiced frame
    static final int MS_PER_WORD = 400;        // expected speech per English word
    static final int MS_PER_CHAR = 300;        // expected speech per Chinese character

    private final Map<String, Object> _result = new ConcurrentHashMap<String, Object>();
    private final List<byte[]> _pcm = new ArrayList<byte[]>();
    private String _text;

    public void start(String serviceType, String oralText) {
        _text = oralText;
    }

    public synchronized void sendVoice(List<byte[]> packs) {
        if (packs != null) {
            _pcm.addAll(packs);
        }
    }

    public void stop() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                synchronized (Offline.this) {
                    result = score(_text, _pcm);
                }
                _result.put("result", result);
            }
        }, "OralEval-Offline").start();
    }

    public void quit() {
    }

    public Map<String, Object> getResult() {
        return _result;
    }

    /**
     * Scores a reading of text from 16 kHz mono 16-bit PCM: each word gets an equal share of the time from the
     * first to the last voiced frame, and scores by how much of the speech it should take was voiced.
     */
    public static String score(String text, List<byte[]> pcm) {
        List<String> words = new ArrayList<String>();
        boolean chinese = false;
        for (String w : text.trim().split("\\s+")) {
            if (w.isEmpty()) {
                continue;
            }
            if (w.codePointAt(0) >= 0x2e80) {
                chinese = true;
                for (int i = 0; i < w.length(); i++) {
                    words.add(w.substring(i, i + 1));
                }
            } else {
                words.add(w);
            }
        }
        List<Boolean> voiced = new ArrayList<Boolean>();
        byte[] carry = new byte[0];
        for (byte[] pack : pcm) {
            if (pack == null) {
                continue;
            }
            byte[] all = new byte[carry.length + pack.length];
            System.arraycopy(carry, 0, all, 0, carry.length);
            System.arraycopy(pack, 0, all, carry.length, pack.length);
            int i = 0;
            for (; i + FRAME <= all.length; i += FRAME) {
                long sum = 0;
                for (int j = i; j < i + FRAME; j += 2) {
                    sum += Math.abs((short) ((all[j] & 0xff) | (all[j + 1] << 8)));
                }
                voiced.add(sum / (FRAME / 2) > VOICED_ENERGY);
            }
            carry = new byte[all.length - i];
            System.arraycopy(all, i, carry, 0, carry.length);
        }
        int first = voiced.indexOf(true);
        int last = voiced.lastIndexOf(true);
        int voicedFrames = 0;
        for (Boolean v : voiced) {
            voicedFrames += v ? 1 : 0;
        }
        int perWordMs = chinese ? MS_PER_CHAR : MS_PER_WORD;
        try {
            JSONArray ws = new JSONArray();
            int total = 0;
            for (int k = 0; k < words.size(); k++) {
                int s = 0;
                if (first >= 0) {
                    int span = last - first + 1;
                    int from = first + span * k / words.size();
                    int to = first + span * (k + 1) / words.size();
                    int n = 0;
                    for (int f = from; f < to; f++) {
                        n += voiced.get(f) ? 1 : 0;
                    }
                    s = Math.min(100, n * FRAME_MS * 100 / perWordMs);
                }
                total += s;
                ws.put(new JSONObject().put("text", words.get(k)).put("score", s));
            }
            JSONObject r = new JSONObject();
            r.put("sample", text);
            r.put("score", words.isEmpty() ? 0 : total / words.size());
            r.put("fluency", first < 0 ? 0 : voicedFrames * 100 / (last - first + 1));
            r.put("duration", voiced.size() * FRAME_MS);
            r.put("words", ws);
            return r.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
