// Plain stand-in shared by the speech-evaluation cloud SDKs of iFlytek, Tencent and SingSound (see their classes in
// com.iflytek.ise, com.tencent.ise, com.singsound.ise), which can't be had: it records 16 kHz mono PCM from the
// microphone (android.media.AudioRecord), reports the volume of each 100 ms, keeps the recording as a WAV file and,
// when stopped, answers a result computed from the reference text and the recorded audio: the text is cut into
// units (English words, Chinese characters), the voiced part of the audio into as many equal parts, and each unit
// scores the share of voiced 20 ms frames in its part; the overall score is their mean, scaled down when the voice is
// shorter than the text needs. A session needs an app key and a secret (any non-empty ones). Callbacks come on the
// main thread.
package standin.ise;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlainIseEngine {
    public interface Listener {
        void onBegin();
        void onVolume(int volume);
        void onEnd();
        void onResult(String resultJson, String audioFile);
        void onError(int code, String message);
    }

    public static final int ERROR_AUTH = 11;
    public static final int ERROR_RECORD = 20;

    private static final int RATE = 16000;
    private static final int FRAME = RATE / 50;         // 20 ms
    private static final int VOICED_RMS = 300;

    private final String vendor;
    private final Context context;
    private final String appKey;
    private final String secretKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean running = false;
    private volatile boolean cancelled = false;

    protected PlainIseEngine(String vendor, Context context, String appKey, String secretKey) {
        this.vendor = vendor;
        this.context = context;
        this.appKey = appKey;
        this.secretKey = secretKey;
    }

    public boolean isRunning() {
        return running;
    }

    public void start(final String language, final String category, final String text, final Listener listener) {
        if (appKey == null || appKey.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            postError(listener, ERROR_AUTH, "no app key or secret");
            return;
        }
        int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
        final AudioRecord record;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
        } catch (Exception e) {
            postError(listener, ERROR_RECORD, "microphone: " + e);
            return;
        }
        running = true;
        cancelled = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBegin();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, language, category, text, listener);
            }
        }, vendor + "-ise").start();
    }

    public void stop() {
        running = false;
    }

    public void cancel() {
        cancelled = true;
        running = false;
    }

    private void postError(final Listener listener, final int code, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, message);
            }
        });
    }

    private void record(AudioRecord record, String language, String category, String text, final Listener listener) {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        short[] buf = new short[RATE / 10];
        while (running) {
            int n = record.read(buf, 0, buf.length);
            if (n <= 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += (double) buf[i] * buf[i];
                pcm.write(buf[i] & 0xff);
                pcm.write((buf[i] >> 8) & 0xff);
            }
            final int volume = (int) Math.round(20 * Math.log10(Math.max(1, Math.sqrt(sum / n))));
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) listener.onVolume(volume);
                }
            });
        }
        record.stop();
        record.release();
        if (cancelled) return;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnd();
            }
        });
        try {
            byte[] data = pcm.toByteArray();
            final String result = score(language, category, text, data).toString();
            File dir = new File(context.getFilesDir(), vendor);
            dir.mkdirs();
            final File wav = new File(dir, UUID.randomUUID().toString() + ".wav");
            writeWav(wav, data);
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) listener.onResult(result, wav.getAbsolutePath());
                }
            });
        } catch (Exception e) {
            postError(listener, ERROR_RECORD, e.toString());
        }
    }

    private JSONObject score(String language, String category, String text, byte[] pcm) throws Exception {
        List<String> units = new ArrayList<String>();
        if ("zh_cn".equals(language)) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isLetterOrDigit(text.charAt(i))) units.add(text.substring(i, i + 1));
            }
        } else {
            for (String w : text.split("[^A-Za-z0-9']+")) {
                if (!w.isEmpty()) units.add(w);
            }
        }
        Frames frames = new Frames(pcm);
        int first = -1, last = -1, voiced = 0;
        for (int f = 0; f < frames.count; f++) {
            if (frames.voiced[f]) {
                if (first < 0) first = f;
                last = f;
                voiced++;
            }
        }
        int speechMs = voiced * 20;
        int needMs = units.size() * ("zh_cn".equals(language) ? 250 : 350);
        JSONArray words = new JSONArray();
        double total = 0;
        for (int i = 0; i < units.size(); i++) {
            int score = 0;
            if (first >= 0) {
                int span = last - first + 1;
                int from = first + span * i / units.size();
                int to = Math.max(from + 1, first + span * (i + 1) / units.size());
                int v = 0;
                for (int f = from; f < to; f++) if (frames.voiced[f]) v++;
                score = Math.round(100f * v / (to - from));
            }
            total += score;
            words.put(new JSONObject().put("word", units.get(i)).put("score", score));
        }
        double complete = needMs == 0 ? 0 : Math.min(1.0, (double) speechMs / needMs);
        int overall = units.isEmpty() ? 0 : (int) Math.round(total / units.size() * complete);
        return new JSONObject().put("vendor", vendor).put("language", language).put("category", category)
                .put("text", text).put("overall", overall).put("duration", pcm.length / 2 * 1000 / RATE)
                .put("speech", speechMs).put("words", words);
    }

    // 20毫秒一帧，均方根超过阈值的为有声帧
    private static class Frames {
        final int count;
        final boolean[] voiced;

        Frames(byte[] pcm) {
            ByteBuffer bb = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
            count = pcm.length / 2 / FRAME;
            voiced = new boolean[count];
            for (int f = 0; f < count; f++) {
                double sum = 0;
                for (int i = 0; i < FRAME; i++) {
                    short s = bb.getShort((f * FRAME + i) * 2);
                    sum += (double) s * s;
                }
                voiced[f] = Math.sqrt(sum / FRAME) > VOICED_RMS;
            }
        }
    }

    private static void writeWav(File file, byte[] pcm) throws Exception {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVEfmt ".getBytes("US-ASCII"))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(pcm.length);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(h.array());
            out.write(pcm);
        } finally {
            out.close();
        }
    }
}
