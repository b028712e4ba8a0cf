/*
 * Exercises CoreService end to end: engine creation, recording and scoring, redo and replay,
 * scoring a PCM file, synthesis, pinyin lookup, and activation and offline errors. The listeners
 * push what they receive into one blocking queue, and next takes the oldest entry, so each test
 * reads events in arrival order. Errors queue an Integer id, a scoring result queues a two-element
 * array of JSON text and file, creation queues the Engine, and synthesis queues the SyntheFile.
 * The static pinyin server URL is put back in finally, and idleUntilQueueFree drains pending work
 * between service calls.
 */
package com.lanvatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.output.SyntheFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lj.ljshell.ljshell;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.host.LanvatiaServer;
import org.cocos2dx.host.Microphone;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    final CoreService service = CoreService.getInstance();
    /**
     * JUnit builds a new test object for each test, so the queue starts empty every time.
     */
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    Activity activity;

    final OnLaunchProcessListener launch = new OnLaunchProcessListener() {
        public void onError(int id, ErrorCode.ErrorMsg msg) {
            events.add(msg.getErrorId());
        }
        public void onBeforeLaunch(long ms) {
        }
        public void onAfterLaunch(int id, JsonResult result, RecordFile file) {
            // Any other JSON type is ignored here, so next waits for a result-type message or an
            // error.
            if (result.getJsonType() == JsonResult.TYPE_RESULT) {
                events.add(new Object[]{result.getJsonText(), file.getRecordFile()});
            }
        }
        public void onRealTimeVolume(double volume) {
        }
    };

    @Before
    public void setUp() throws Exception {
        LanvatiaServer.start();
        activity = Robolectric.buildActivity(ljshell.class).setup().get();
        // Granted up front because the tests record from the microphone.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        File provision = new File(activity.getFilesDir(), "aiengine.provision");
        // Writes a one-byte file so that a provision file exists at the path handed to AIConfig.
        Files.write(provision.toPath(), "p".getBytes());
        AIConfig.getInstance().withAppKey("ak").withSecretKey("sk").withProvisionFile(provision.getPath());
    }

    private Object next() throws InterruptedException {
        // FileRecorder.start等录音线程开始时最多让出32767次：机器很忙时要一分钟多
        Object event = events.poll(120, TimeUnit.SECONDS);
        assertNotNull("no event", event);
        return event;
    }

    /**
     * Starts initCore and blocks for its first event: the Engine on success or an Integer error id
     * on failure, which callers cast or compare accordingly.
     */
    private Object create(CoreCreateParam param) throws Exception {
        service.initCore(activity, param, new OnCreateProcessListener() {
            public void onError(int id, ErrorCode.ErrorMsg msg) {
                events.add(msg.getErrorId());
            }
            public void onCompletion(int id, Engine engine) {
                events.add(engine);
            }
        });
        return next();
    }

    private static void idleUntilQueueFree(CoreService service) throws InterruptedException {
        // At most 300 rounds, each advancing the main looper 100 ms and sleeping 10 ms: up to 30 s
        // of looper time and about 3 s of wall time before the null assert.
        for (int i = 0; i < 300 && service.peekAssignment() != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertNull(service.peekAssignment());
    }

    @Test
    public void recordsScoresRedoesAndReplays() throws Exception {
        Engine engine = (Engine) create(new CoreCreateParam("ws://cloud.lanvatia.com", 20, 60, true));
        assertNotNull(engine);
        assertTrue(engine.isOnline());
        // Queues generated voice on the microphone for the recording to capture.
        Microphone.play(Microphone.voice(500, 8000));
        service.recordStart(activity, engine, 0, new CoreLaunchParam(true, CoreType.en_word_score, "apple", false), launch);
        // Waits up to 500 × 20 ms = 10 s for the engine to report running, then 600 ms more so
        // some audio is captured before stop.
        for (int i = 0; i < 500 && !engine.isRunning(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(600);
        assertEquals(0, service.recordStop(engine));
        Object ev = next();
        // The message shows what arrived instead, such as an Integer error id.
        assertTrue(String.valueOf(ev), ev instanceof Object[]);
        Object[] result = (Object[]) ev;
        JSONObject first = new JSONObject((String) result[0]).getJSONObject("result");
        File record = (File) result[1];
        assertTrue(first.getInt("overall") > 50);
        assertEquals("apple", first.getJSONArray("details").getJSONObject(0).getString("char"));
        // The recording is kept as a non-empty mp3; replay later finds it by name.
        assertTrue(record.getName().endsWith(".mp3") && record.length() > 0);
        idleUntilQueueFree(service);

        service.recordRedo(activity, engine, launch);
        Object[] redo = (Object[]) next();
        // Redo scores again and must give the same result JSON as the first run.
        assertEquals(first.toString(), new JSONObject((String) redo[0]).getJSONObject("result").toString());
        idleUntilQueueFree(service);

        // Registers a 900 ms duration for the file's path so the shadow media player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(900, 0));
        // Replay takes the record id, which is the file name without ".mp3".
        service.replayStart(activity, record.getName().replace(".mp3", ""), (what, msg) -> events.add(what));
        Thread.sleep(300);
        // After 300 ms the replay is still pending as an assignment; idling then lets it complete.
        assertNotNull(service.peekAssignment());
        idleUntilQueueFree(service);
        // Neither the replay callback nor any other listener queued anything.
        assertTrue(events.isEmpty());
    }

    @Test
    public void scoresAudioFromFileAndStopsAtItsEnd() throws Exception {
        Engine engine = (Engine) create(new CoreCreateParam("ws://cloud.lanvatia.com", 20, 60, false));
        File pcm = new File(activity.getFilesDir(), "two.pcm");
        short[] voice = Microphone.voice(800, 8000);
        // Two bytes per sample in little-endian order, raw 16-bit PCM: 6400 samples become 12800
        // bytes.
        java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(voice.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(voice);
        Files.write(pcm.toPath(), bytes.array());
        service.recordStart(activity, engine, new CoreLaunchParam(true, CoreType.en_sent_score, "good morning", false),
                launch, new com.lanvatia.cube.param.LaunchExtension(pcm));
        Object[] result = (Object[]) next();
        // The result names the input PCM file itself, not a new recording.
        assertEquals(pcm, result[1]);
        JSONObject json = new JSONObject((String) result[0]).getJSONObject("result");
        // One detail per word of "good morning".
        assertEquals(2, json.getJSONArray("details").length());
        assertTrue(json.getInt("overall") > 50);
        idleUntilQueueFree(service);
    }

    @Test
    public void synthesisesIntoWavFile() throws Exception {
        Engine engine = (Engine) create(new CoreCreateParam("ws://cloud.lanvatia.com", 20, 60, false));
        service.synthStart(activity, engine, new CoreLaunchParam(true, CoreType.en_sent_syn, "Hello world", false),
                new OnSyntheProcessListener() {
                    public void onError(int id, ErrorCode.ErrorMsg msg) {
                        events.add(msg.getErrorId());
                    }
                    public void onAfterSynthe(int id, JsonResult result, SyntheFile file) {
                        events.add(file);
                    }
                });
        byte[] wav = Files.readAllBytes(((SyntheFile) next()).getSyntheFile().toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // More than 16000 bytes means audio follows the header.
        assertTrue(wav.length > 16000);
        idleUntilQueueFree(service);
    }

    @Test
    public void pinyinFromServiceThenFromJpinyinVersionAndDeviceId() throws Exception {
        // Clears the cached word so the next assert reflects this lookup alone.
        service.setLastCnWord(null);
        assertEquals("ni3 hao3 shi4 jie4", service.getChinesePhonetic("你好 世界"));
        // The cached request holds the input with its space removed.
        assertEquals("你好世界", ((JSONObject) service.getLastCnWord()).getString("chn_input"));
        String url = CoreService.pinyinServerUrl;
        // Port 1 on loopback makes the service request fail; the phonetic result then comes from
        // the local conversion and no word is cached.
        CoreService.pinyinServerUrl = "http://127.0.0.1:1/v2/cnword2pinyin";
        try {
            service.setLastCnWord(null);
            assertEquals("ni3 hao3", service.getChinesePhonetic("你好"));
            assertNull(service.getLastCnWord());
        } finally {
            CoreService.pinyinServerUrl = url;
        }
        assertEquals("2.1.0#1.0.7", service.getSdkVersion());
        // 32 lowercase hex digits.
        assertTrue(service.getDeviceId(activity).matches("[0-9a-f]{32}"));
    }

    @Test
    public void activationRefusedAndOfflineEngineCannotRun() throws Exception {
        service.accessActivation(activity, new ActivationCallback() {
            public void onSuccess(String serial) {
                events.add(serial);
            }
            public void onError(int id, ErrorCode.ErrorMsg msg) {
                // This callback queues the id argument, where the other listeners queue msg's
                // error id.
                events.add(id);
            }
        });
        // Compared as boxed Integers, so the queued id must be an Integer.
        assertEquals(950010, next());
        assertNull(service.getSerialNumber(activity));
        List<NativeResource> none = new ArrayList<>();
        // With no native resources and online false, create reports 912013 instead of an Engine.
        assertEquals(912013, create(new CoreCreateParam(none, false)));
        // Built directly and switched offline, without going through create.
        Engine offline = new Engine(0, true, true, null);
        offline.setOnline(false);
        // An offline engine with a launch param whose first flag is false reports 922014.
        service.recordStart(activity, offline, 0, new CoreLaunchParam(false, CoreType.en_word_score, "apple", false), launch);
        assertEquals(922014, next());
    }
}
