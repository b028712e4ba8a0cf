package com.altemex.edu.oraleval.sdk.sep15;

import com.altemex.edu.oraleval.sdk.sep15.handlers.OnlinePriv;
import com.altemex.server.OralEvalServers;

import org.cocos2dx.host.Microphone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAudioRecord;

import android.media.AudioRecord;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OralEvalSDKTest {
    /** What the SDK called back, in order, as "name arg". */
    static class Calls implements IOralEvalSDK.ICallback {
        final BlockingQueue<String> q = new LinkedBlockingQueue<String>();
        String result;
        SDKError error;
        volatile int opus;

        public void onStart(IOralEvalSDK who, int audioId) { q.add("start"); }
        public void onVolume(IOralEvalSDK who, int volume) { }
        public void onOpusData(IOralEvalSDK who, byte[] data, int offset, int len) { opus += len; }
        public void onStopRecord(IOralEvalSDK who, IOralEvalSDK.EndReason reason) { q.add("recorded " + reason); }
        public void onStop(IOralEvalSDK who, String r, boolean offline, String url, IOralEvalSDK.EndReason reason) {
            result = r;
            q.add("result " + (offline ? "offline" : url.startsWith("https:") ? "https" : "tcp"));
        }
        public void onCancel(IOralEvalSDK who) { q.add("cancel"); }
        public void onError(IOralEvalSDK who, SDKError err, IOralEvalSDK.OfflineSDKError ofErr) {
            error = err;
            q.add("error " + err.category + " " + err.errno);
        }

        String next() throws InterruptedException {
            for (int i = 0; i < 300; i++) {
                String s = q.poll(50, TimeUnit.MILLISECONDS);
                if (s != null) {
                    return s;
                }
                run(0);
            }
            throw new AssertionError("no callback");
        }
    }

    /** Lets ms milliseconds pass, on the clock of the SDK's handlers too (Robolectric's, moved by the main looper). */
    static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    @Before
    public void setUp() throws Exception {
        OralEvalServers.start();
    }

    private IOralEvalSDK start(Calls calls, String text, boolean vad, boolean http, boolean offline) {
        OralEvalSDKFactory.StartConfig cfg = new OralEvalSDKFactory.StartConfig(text);
        cfg.setAppKey("key");
        cfg.setBufferLog(true);
        cfg.setVadEnable(vad);
        cfg.setVadBeforeMs(1000);
        cfg.setVadAfterMs(600);
        cfg.setUseHttpBackup(http);
        cfg.set_useOfflineWhenFailedToConnectToServer(offline);
        return OralEvalSDKFactory.start(RuntimeEnvironment.getApplication(), cfg, calls);
    }

    private IOralEvalSDK last;

    /** Speaks "hello world", stops, and returns the first event after "recorded". */
    private String speakAndStop(Calls calls, boolean http, boolean offline) throws Exception {
        Microphone.play(Microphone.voice(1000, 8000));
        IOralEvalSDK sdk = last = start(calls, "hello world", false, http, offline);
        assertEquals("start", calls.next());
        run(1400);
        sdk.stop();
        assertEquals("recorded UserAction", calls.next());
        String r = calls.next();
        sdk.join();
        return r;
    }

    @Test
    public void scoresOverTcp_thenAgainInTheSameRun_andKeepsTheLog() throws Exception {
        Calls calls = new Calls();
        assertEquals("result tcp", speakAndStop(calls, true, true));
        JSONObject r = new JSONObject(calls.result);
        assertEquals("hello world", r.getString("sample"));
        assertTrue(r.getInt("score") > 50);
        assertEquals(2, r.getJSONArray("words").length());
        assertTrue(last.getLog().contains("OnlinePriv"));

        Calls again = new Calls();
        assertEquals("result tcp", speakAndStop(again, false, false));
    }

    @Test
    public void tcpDown_fallsBackToHttps_thenToOffline() throws Exception {
        OralEvalServers.stopPriv();
        try {
            Calls calls = new Calls();
            assertEquals("result https", speakAndStop(calls, true, true));
            assertTrue(new JSONObject(calls.result).getInt("score") > 50);

            OralEvalServers.stopHttps();
            Calls offline = new Calls();
            assertEquals("result offline", speakAndStop(offline, true, true));
            assertTrue(new JSONObject(offline.result).getInt("score") > 50);

            Calls none = new Calls();
            start(none, "hello world", false, false, false);
            assertEquals("start", none.next());
            assertEquals("error Network -1", none.next());
        } finally {
            OralEvalServers.startHttps();
            OralEvalServers.startPriv();
        }
    }

    @Test
    public void busyServer_getsTheHalfWrittenVoicePacketBeforeTheStop() throws Exception {
        OralEvalServers.stopPriv();
        OralEvalServers.hold = true;
        OralEvalServers.startPriv();
        try {
            Microphone.play(Microphone.voice(6000, 8000));
            Calls calls = new Calls();
            IOralEvalSDK sdk = start(calls, "hello world", false, false, false);
            assertEquals("start", calls.next());
            // a phone's small socket send buffer: while the server is busy it fills, and a voice packet is written only in part
            Field f = OnlinePriv.class.getDeclaredField("_cxt");
            f.setAccessible(true);
            Object cxt = f.get(OnlinePriv.THIS);
            f = cxt.getClass().getDeclaredField("_sc");
            f.setAccessible(true);
            ((SocketChannel) f.get(cxt)).socket().setSendBufferSize(1);
            while (calls.opus < 8000) {
                run(100);
            }
            sdk.stop();
            assertEquals("recorded UserAction", calls.next());
            run(300);
            OralEvalServers.hold = false;
            assertEquals("result tcp", calls.next());
        } finally {
            OralEvalServers.hold = false;
            OralEvalServers.stopPriv();
            OralEvalServers.startPriv();
        }
    }

    @Test
    public void micReadFailingOnce_isReadAgain() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            boolean failed;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                if (!failed) {
                    failed = true;
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                Arrays.fill(data, offset, offset + size, (byte) 9);
                return size;
            }
        });
        Calls calls = new Calls();
        IOralEvalSDK sdk = start(calls, "hello world", false, false, false);
        assertEquals("start", calls.next());
        sdk.stop();
        assertEquals("recorded UserAction", calls.next());
        assertEquals("result tcp", calls.next());
    }

    @Test
    public void cancelEndsWithNoResult() throws Exception {
        Microphone.play(Microphone.voice(1000, 8000));
        Calls calls = new Calls();
        IOralEvalSDK sdk = start(calls, "hello world", false, false, false);
        assertEquals("start", calls.next());
        sdk.cancel();
        assertEquals("cancel", calls.next());
        sdk.join();
        assertEquals(null, calls.q.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void vadEndsAfterSpeech_orWithNoVoice() throws Exception {
        Microphone.play(Microphone.voice(800, 8000));
        Calls calls = new Calls();
        start(calls, "hello world", true, false, false);
        assertEquals("start", calls.next());
        assertEquals("recorded VoiceEnd", calls.next());
        assertEquals("result tcp", calls.next());

        Microphone.play(Microphone.voice(1500, 2)); // a quiet room, not a dead microphone
        Calls quiet = new Calls();
        start(quiet, "hello world", true, false, false);
        assertEquals("start", quiet.next());
        assertEquals("recorded NoVoice", quiet.next());
        assertEquals("result tcp", quiet.next());
        assertEquals(0, new JSONObject(quiet.result).getInt("score"));
    }

    @Test
    public void refusesEmptyText_andUnknownWord() throws Exception {
        Calls empty = new Calls();
        start(empty, "", false, false, false);
        assertEquals("error Device 65528", empty.next());

        Microphone.play(Microphone.voice(1000, 8000));
        Calls unknown = new Calls();
        start(unknown, "hello xqzt", false, true, true);
        assertEquals("start", unknown.next());
        assertEquals("error Unknown_word -2001", unknown.next());
    }
}
