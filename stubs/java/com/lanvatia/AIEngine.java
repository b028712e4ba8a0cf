// Stand-in for the native speech-scoring engine behind com.lanvatia.AIEngine (its .so can't be had here): plain.
// It takes the SDK's create and launch JSON, answers each fed PCM buffer with a volume/VAD message, and on stop a
// result shaped as the SDK reads it (overall, rank, per-word details with phones and stress, per-syllable details
// for Chinese), computed from the request's text and the speech found in the audio; synthesis cores get a WAV in
// binary chunks ending with an empty one. Offline cores need a serial number; every engine needs its keys and
// provision file.
package com.lanvatia;

import android.content.Context;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIEngine {
    public interface aiengine_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    private static final AIEngine instance = new AIEngine();
    private static final int JSON = 1;
    private static final int BIN = 2;
    private static final double SPEECH_RMS = 500;

    private static class Session {
        String tokenId;
        JSONObject request;
        boolean vad;
        aiengine_callback callback;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        boolean speech;
        boolean vadEnded;
        int silentMs;
    }

    private static class Core {
        JSONObject cfg;
        Session session;
        final Map<String, Session> done = new HashMap<>();
    }

    private final Map<Long, Core> engines = new HashMap<>();
    private long next = 1;

    public static AIEngine getInstance() {
        return instance;
    }

    public synchronized long aiengine_new(String cfgText, Context context) {
        try {
            JSONObject cfg = new JSONObject(cfgText);
            if (cfg.optString("appKey").isEmpty() || cfg.optString("secretKey").isEmpty()
                    || !new File(cfg.optString("provision")).isFile()
                    || (cfg.has("native") ? cfg.optString("serialNumber").isEmpty() : !cfg.has("cloud"))) {
                return 0;
            }
            Core core = new Core();
            core.cfg = cfg;
            engines.put(next, core);
            return next++;
        } catch (Exception e) {
            return 0;
        }
    }

    public synchronized int aiengine_delete(long ptr) {
        return engines.remove(ptr) == null ? -1 : 0;
    }

    public synchronized int aiengine_start(long ptr, String param, byte[] id, aiengine_callback callback, Object usrdata) {
        Core core = engines.get(ptr);
        try {
            JSONObject launch = new JSONObject(param);
            Session session = new Session();
            session.request = launch.getJSONObject("request");
            session.vad = launch.optJSONObject("vad") != null && launch.getJSONObject("vad").optInt("vadEnable") == 1;
            session.callback = callback;
            session.tokenId = UUID.randomUUID().toString().replace("-", "");
            if (core == null || id == null || id.length < session.tokenId.length()) {
                return -1;
            }
            java.util.Arrays.fill(id, (byte) 0);
            System.arraycopy(session.tokenId.getBytes("US-ASCII"), 0, id, 0, session.tokenId.length());
            core.session = session;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int aiengine_feed(long ptr, byte[] data, int size) {
        Session session;
        int lowSeekMs;
        synchronized (this) {
            Core core = engines.get(ptr);
            if (core == null || core.session == null) {
                return -1;
            }
            session = core.session;
            session.pcm.write(data, 0, size);
            JSONObject vad = core.cfg.optJSONObject("vad");
            lowSeekMs = (vad == null ? 60 : vad.optInt("speechLowSeek", 60)) * 10;
        }
        double rms = rms(data, 0, size);
        int vadStatus = 0;
        if (rms > SPEECH_RMS) {
            session.speech = true;
            session.silentMs = 0;
            vadStatus = 1;
        } else if (session.speech) {
            session.silentMs += size / 32;
            vadStatus = 1;
            if (session.vad && session.silentMs >= lowSeekMs && !session.vadEnded) {
                session.vadEnded = true;
                vadStatus = 2;
            }
        }
        send(session, "{\"tokenId\":\"" + session.tokenId + "\",\"vad_status\":" + vadStatus
                + ",\"sound_intensity\":" + (int) Math.round(20 * Math.log10(1 + rms)) + "}");
        return 0;
    }

    public int aiengine_stop(long ptr) {
        Session session;
        synchronized (this) {
            Core core = engines.get(ptr);
            if (core == null || core.session == null) {
                return -1;
            }
            session = core.session;
            core.session = null;
            core.done.put(session.tokenId, session);
        }
        if (session.request.optString("coreType").contains(".syn.")) {
            synthesize(session);
        } else {
            send(session, result(session));
        }
        return 0;
    }

    public int aiengine_redo(long ptr, byte[] id, aiengine_callback callback, Object usrdata) {
        Session session;
        synchronized (this) {
            Core core = engines.get(ptr);
            session = core == null || id == null ? null : core.done.get(new String(id).trim());
            if (session == null) {
                return -1;
            }
            session.callback = callback;
        }
        send(session, result(session));
        return 0;
    }

    public synchronized int aiengine_cancel(long ptr) {
        Core core = engines.get(ptr);
        if (core == null) {
            return -1;
        }
        core.session = null;
        return 0;
    }

    public int aiengine_opt(long ptr, int opt, byte[] buf, int size) {
        String answer = opt == 1 ? "{\"version\":\"2.1.0\"}" : "";
        byte[] bytes = answer.getBytes();
        int n = Math.min(bytes.length, size);
        System.arraycopy(bytes, 0, buf, 0, n);
        return n;
    }

    public int aiengine_get_device_id(byte[] buf, Object usrdata) {
        try {
            String androidId = usrdata instanceof Context ? Settings.Secure.getString(
                    ((Context) usrdata).getContentResolver(), Settings.Secure.ANDROID_ID) : null;
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes("UTF-8"));
            StringBuilder id = new StringBuilder();
            for (byte b : md5) {
                id.append(String.format("%02x", b));
            }
            System.arraycopy(id.toString().getBytes(), 0, buf, 0, Math.min(32, buf.length));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int aiengine_log(long ptr, String text) {
        return 0;
    }

    public int test() {
        return 0;
    }

    private static void send(Session session, String json) {
        byte[] data = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        session.callback.run(session.tokenId.getBytes(), JSON, data, data.length);
    }

    private static double rms(byte[] pcm, int off, int len) {
        double sum = 0;
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            short s = (short) ((pcm[off + 2 * i] & 0xff) | (pcm[off + 2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return n == 0 ? 0 : Math.sqrt(sum / n);
    }

    /** 参考文本：字符串，或结构化文本里的字符串（如lm） */
    private static String refText(JSONObject request) {
        Object ref = request.opt("refText");
        if (ref instanceof JSONObject) {
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> it = ((JSONObject) ref).keys(); it.hasNext(); ) {
                Object v = ((JSONObject) ref).opt(it.next());
                if (v instanceof String) {
                    sb.append(v).append(' ');
                }
            }
            return sb.toString().trim();
        }
        return ref == null || ref == JSONObject.NULL ? "" : ref.toString();
    }

    private static List<String> units(String text, boolean chinese) {
        List<String> units = new ArrayList<>();
        for (String w : text.trim().split("\\s+")) {
            if (chinese && w.matches(".*[\\u4e00-\\u9fa5].*")) {
                for (char c : w.replaceAll("[^\\u4e00-\\u9fa5]", "").toCharArray()) {
                    units.add(String.valueOf(c));
                }
            } else {
                w = chinese ? w : w.replaceAll("[^A-Za-z']", "");
                if (!w.isEmpty()) {
                    units.add(w);
                }
            }
        }
        return units;
    }

    /** 评分：把语音段均分给各词，按其中有声帧的比例和时长是否合适打分 */
    private static String result(Session session) {
        JSONObject request = session.request;
        String coreType = request.optString("coreType");
        boolean chinese = coreType.startsWith("cn.");
        String text = refText(request);
        List<String> words = units(text, chinese);
        byte[] pcm = session.pcm.toByteArray();
        int frames = pcm.length / 320;
        boolean[] voiced = new boolean[frames];
        int first = -1;
        int last = -1;
        int voicedCount = 0;
        for (int f = 0; f < frames; f++) {
            voiced[f] = rms(pcm, f * 320, 320) > SPEECH_RMS;
            if (voiced[f]) {
                first = first < 0 ? f : first;
                last = f;
                voicedCount++;
            }
        }
        try {
            JSONArray details = new JSONArray();
            int total = 0;
            int span = first < 0 ? 0 : last - first + 1;
            double expected = chinese ? 25 : 35;
            for (int i = 0; i < words.size(); i++) {
                int from = first + span * i / words.size();
                int to = first + span * (i + 1) / words.size();
                double ratio = ratio(voiced, from, to);
                double len = to - from;
                double fit = len <= 0 ? 0 : 1 - Math.min(1, Math.abs(Math.log(len / expected) / Math.log(2))) / 2;
                int score = (int) Math.round(100 * Math.sqrt(ratio) * fit);
                total += score;
                JSONObject word = new JSONObject();
                word.put("char", words.get(i));
                word.put("score", score);
                word.put("start", Math.max(0, from) * 10);
                word.put("end", Math.max(0, to) * 10);
                if (!chinese) {
                    List<String> phones = phones(words.get(i).toLowerCase());
                    JSONArray phone = new JSONArray();
                    for (int p = 0; p < phones.size(); p++) {
                        int pf = from + (to - from) * p / phones.size();
                        int pt = from + (to - from) * (p + 1) / phones.size();
                        phone.put(new JSONObject().put("char", phones.get(p))
                                .put("score", (int) Math.round(score * (0.7 + 0.3 * ratio(voiced, pf, pt)))));
                    }
                    word.put("phone", phone);
                    word.put("stress", new JSONArray().put(new JSONObject()
                            .put("char", android.text.TextUtils.join("_", phones)).put("score", score)));
                }
                details.put(word);
            }
            JSONObject result = new JSONObject();
            result.put("overall", words.isEmpty() ? 0 : total / words.size());
            result.put("rank", request.optInt("rank", 100));
            result.put("fluency", span == 0 ? 0 : voicedCount * 100 / span);
            result.put("duration", frames * 10);
            result.put("details", details);
            return new JSONObject().put("tokenId", session.tokenId).put("refText", text).put("result", result)
                    .put("eof", 1).toString();
        } catch (Exception e) {
            return "{\"tokenId\":\"" + session.tokenId + "\",\"errId\":60000,\"error\":\"" + e + "\"}";
        }
    }

    private static double ratio(boolean[] voiced, int from, int to) {
        int n = 0;
        for (int f = Math.max(0, from); f < to && f < voiced.length; f++) {
            n += voiced[f] ? 1 : 0;
        }
        return to > from ? (double) n / (to - from) : 0;
    }

    private static final String[][] RULES = {
            {"tch", "ch"}, {"igh", "ay"}, {"sh", "sh"}, {"ch", "ch"}, {"th", "th"}, {"ph", "f"}, {"ng", "ng"},
            {"ck", "k"}, {"qu", "k w"}, {"ee", "iy"}, {"ea", "iy"}, {"oo", "uw"}, {"ou", "aw"}, {"ow", "ow"},
            {"ai", "ey"}, {"ay", "ey"}, {"oi", "oy"}, {"oy", "oy"}, {"er", "er"}, {"ir", "er"}, {"ur", "er"},
            {"ar", "aa"}, {"or", "ao"}, {"dr", "dr"}, {"tr", "tr"}, {"a", "ae"}, {"e", "eh"}, {"i", "ih"},
            {"o", "oh"}, {"u", "ah"}, {"c", "k"}, {"h", "hh"}, {"j", "jh"}, {"q", "k"}, {"x", "k s"}};

    /** 按拼写规则粗略得出音素 */
    private static List<String> phones(String word) {
        List<String> phones = new ArrayList<>();
        String w = word.replace("'", "");
        if (w.length() > 2 && w.endsWith("e") && !w.endsWith("ee")) {
            w = w.substring(0, w.length() - 1);
        }
        int i = 0;
        while (i < w.length()) {
            if (i > 0 && w.charAt(i) == w.charAt(i - 1) && "aeiou".indexOf(w.charAt(i)) < 0) {
                i++;
                continue;
            }
            String phone = null;
            for (String[] rule : RULES) {
                if (w.startsWith(rule[0], i)) {
                    phone = rule[1];
                    i += rule[0].length();
                    break;
                }
            }
            if (phone == null) {
                char c = w.charAt(i++);
                phone = c == 'y' ? (i == 1 ? "y" : "iy") : String.valueOf(c);
            }
            for (String p : phone.split(" ")) {
                phones.add(p);
            }
        }
        return phones;
    }

    /** 合成：每个词一段有声调的音，词间停顿，整体为16k单声道WAV */
    private static void synthesize(Session session) {
        List<String> words = units(refText(session.request), session.request.optString("coreType").startsWith("cn."));
        int rate = 16000;
        ByteBuffer pcm = ByteBuffer.allocate(words.size() * rate * 2 * 45 / 100).order(ByteOrder.LITTLE_ENDIAN);
        for (String word : words) {
            int n = rate * (200 + 20 * Math.min(word.length(), 5)) / 1000;
            for (int i = 0; i < n; i++) {
                double f = 180 + 60.0 * (n - i) / n;
                double env = Math.sin(Math.PI * i / n);
                pcm.putShort((short) (8000 * env * Math.sin(2 * Math.PI * f * i / rate)));
            }
            pcm.position(pcm.position() + rate * 2 / 10);
        }
        int len = pcm.position();
        ByteBuffer wav = ByteBuffer.allocate(44 + len).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(len).put(pcm.array(), 0, len);
        byte[] all = wav.array();
        byte[] id = session.tokenId.getBytes();
        for (int off = 0; off < all.length; off += 4096) {
            int n = Math.min(4096, all.length - off);
            session.callback.run(id, BIN, java.util.Arrays.copyOfRange(all, off, off + n), n);
        }
        session.callback.run(id, BIN, new byte[0], 0);
    }
}
