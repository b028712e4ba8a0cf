/*
 * Records generated microphone sound through AIRecorder into mp3 and wav files, then checks the
 * decoded audio, the WAV header and the volume readings, plus FileRecorder playback of a recorded
 * file. The shared listener gathers every PCM chunk into fed and every volume reading into
 * volumes, and those two methods are synchronized. record sets the format on the AIConfig
 * singleton, starts, sleeps, stops and joins the writer thread; @After puts the format back to
 * mp3. A custom AudioRecord shadow makes setup or start fail, to check the error codes and that no
 * encoder thread is left running.
 */
package com.lanvatia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Parcel;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.util.constant.ErrorCode;

import de.sciss.jump3r.lowlevel.LameDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.host.Microphone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    final ByteArrayOutputStream fed = new ByteArrayOutputStream();
    final List<Double> volumes = new ArrayList<>();
    boolean ended;

    final OnRecordListener listener = new OnRecordListener() {
        public void onError(int what, ErrorCode.ErrorMsg errorMsg) {
            // Any recorder error fails the test.
            throw new AssertionError(errorMsg);
        }
        public synchronized void onRealTimeVolume(double volume) {
            volumes.add(volume);
        }
        public synchronized void callback(byte[] buffer, int offset, int len) {
            fed.write(buffer, offset, len);
        }
        public void onRecordFileEnd() {
            ended = true;
        }
    };

    @After
    public void mp3() {
        AIConfig.getInstance().setAudioFormat(AudioFormat.mp3);
    }

    /**
     * Returns only after the writer thread has ended or 5 s have passed, so the file's length and
     * contents are final when read.
     */
    private File record(AudioFormat format, short[] sound, int ms) throws Exception {
        AIConfig.getInstance().setAudioFormat(format);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec." + format);
        Microphone.play(sound);
        AIRecorder recorder = new AIRecorder();
        recorder.reset();
        assertEquals(0, recorder.start(file, listener));
        Thread.sleep(ms);
        assertEquals(0, recorder.stop());
        (format == AudioFormat.mp3 ? recorder.lameThread : recorder.audioThread).join(5000);
        return file;
    }

    @Test
    public void recordsMicrophoneToMp3ThatDecodesBack() throws Exception {
        File file = record(AudioFormat.mp3, Microphone.voice(600, 8000), 700);
        LameDecoder decoder = new LameDecoder(file.getPath());
        // 576 samples of 16 bits take 1152 bytes; ten decoded frames give 5760 samples, the
        // divisor in the RMS below.
        ByteBuffer frame = ByteBuffer.allocate(576 * 2).order(ByteOrder.LITTLE_ENDIAN);
        double energy = 0;
        try {
            for (int i = 0; i < 10; i++) {
                decoder.decode(frame, true);
                for (int j = 0; j < 576; j++) {
                    // Each product of two shorts fits in an int, at most 2^30, before it is added
                    // to the double.
                    energy += frame.getShort(2 * j) * frame.getShort(2 * j);
                }
            }
        } finally {
            decoder.close();
        }
        // 6000点峰值的声音解码后仍有相当的能量
        assertTrue("rms " + Math.sqrt(energy / 5760), Math.sqrt(energy / 5760) > 1000);
        // More than 16000 bytes fed means more than 8000 16-bit samples reached the listener.
        assertTrue(fed.size() > 16000);
    }

    @Test
    public void recordsMicrophoneToWavWithHeaderAndVolumeFollowsLoudness() throws Exception {
        // 16000 samples, one second at the 16000 Hz the header asserts: samples 0 to 6399 quiet,
        // 6400 to 9599 zero, 9600 to 15999 loud; the copies assume each voice call returns at
        // least 6400 samples.
        short[] sound = new short[16000];
        System.arraycopy(Microphone.voice(400, 600), 0, sound, 0, 6400);
        System.arraycopy(Microphone.voice(400, 12000), 0, sound, 9600, 6400);
        File file = record(AudioFormat.wav, sound, 1100);
        byte[] wav = Files.readAllBytes(file.toPath());
        ByteBuffer head = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF chunk size is the file length minus the 8 bytes of its own id and size.
        assertEquals(wav.length - 8, head.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // In the 44-byte PCM WAV layout, offsets 22, 24, 34 and 40 hold the channel count (1),
        // sample rate (16000), bits per sample (16) and data size.
        assertEquals(1, head.getShort(22));
        assertEquals(16000, head.getInt(24));
        assertEquals(16, head.getShort(34));
        assertEquals(wav.length - 44, head.getInt(40));
        // The data section matches the bytes fed, so the listener and the file got the same PCM.
        assertEquals(fed.size(), wav.length - 44);
        // 前段轻声，后段大声：音量随之升高
        assertTrue(volumes + " " + fed.size(), volumes.size() > 8 && volumes.get(volumes.size() - 4) > volumes.get(1) + 20);
    }

    /** A microphone that can't be opened (setupFails) or won't start recording. */
    @Implements(AudioRecord.class)
    public static class ShadowBrokenAudioRecord {
        /**
         * Static so the test loop can switch it between runs before each start.
         */
        static boolean setupFails;

        /**
         * Replaces AudioRecord's native setup; the parameter list has to match the platform's
         * native method at the SDK level Robolectric runs, or the shadow is not applied.
         */
        @Implementation
        protected int native_setup(Object self, Object attributes, int[] rate, int mask, int indexMask, int format,
                int size, int[] session, Parcel source, long nativeRecord, int historyMs, int flags) {
            return setupFails ? -1 : 0;
        }

        @Implementation
        protected int native_start(int event, int session) {
            // Start fails regardless of setupFails, so when setup succeeds the failure moves to
            // the start step.
            return -1;
        }
    }

    @Test
    @Config(shadows = ShadowBrokenAudioRecord.class)
    public void recorderThatFailsEndsItsWriterThreads() throws Exception {
        final List<Integer> errors = new ArrayList<>();
        OnRecordListener failed = new OnRecordListener() {
            public void onError(int what, ErrorCode.ErrorMsg errorMsg) {
                errors.add(what);
            }
            public void onRealTimeVolume(double volume) {
            }
            public void callback(byte[] buffer, int offset, int len) {
            }
            public void onRecordFileEnd() {
            }
        };
        // Named mp3 to match the format restored by @After; the thread check below looks for mp3
        // encoder threads.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.mp3");
        for (boolean setupFails : new boolean[] {true, false}) {
            ShadowBrokenAudioRecord.setupFails = setupFails;
            // Snapshot of live threads before start, so encoder threads from earlier tests are not
            // counted.
            List<Thread> before = new ArrayList<>(Thread.getAllStackTraces().keySet());
            AIRecorder recorder = new AIRecorder();
            assertEquals(-1, recorder.start(file, failed));
            // Gives any writer threads that were started 500 ms to exit.
            Thread.sleep(500);
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                assertFalse(t + " still writes", t instanceof com.lanvatia.lame.Mp3EncoderThread && !before.contains(t));
            }
        }
        // Setup failure reports 923010 and start failure 923011, in loop order.
        assertEquals("[923010, 923011]", errors.toString());
    }

    @Test
    public void fileRecorderPlaysWavThroughListener() throws Exception {
        // Records a wav first and keeps the PCM it fed, then clears fed so that only playback
        // output is compared.
        File wav = record(AudioFormat.wav, Microphone.voice(500, 5000), 500);
        byte[] pcm = fed.toByteArray();
        fed.reset();
        FileRecorder recorder = new FileRecorder();
        recorder.setSynchronizedStop(true);
        recorder.start(wav, listener);
        // Waits up to 3 s for onRecordFileEnd to set ended.
        long end = System.currentTimeMillis() + 3000;
        while (!ended && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(ended);
        assertEquals(0, recorder.stop());
        // Playback must feed exactly the PCM the recording fed, byte for byte.
        assertTrue(java.util.Arrays.equals(pcm, fed.toByteArray()));
    }
}
