// Stand-in for the device's microphone under Robolectric: android.media.AudioRecord reads the 16-bit PCM handed
// here, at the pace of real time, then silence,
// at most 100 ms a read (as shorts or as little-endian bytes); a read waits only for the part of its sound not yet
// captured since the first read, as a recorder's buffer does. Tests and the console's "mic" command hand it sound.
package org.cocos2dx.host;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone {
    private static short[] sound = new short[0];
    private static int pos;
    private static final int RATE = 16000;
    private static long startNanos, delivered;

    /** From now on the microphone hears these samples (16 kHz mono), then silence. */
    public static synchronized void play(short[] samples) {
        sound = samples;
        pos = 0;
        startNanos = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                size = Math.min(size, RATE / 10); // 至多100毫秒一读
                try {
                    waitCaptured(size);
                } catch (InterruptedException e) {
                    return 0;
                }
                return take(data, offset, size);
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                short[] samples = new short[size / 2];
                int n = readInShortArray(samples, 0, samples.length, blocking);
                for (int i = 0; i < n; i++) {
                    data[offset + 2 * i] = (byte) samples[i];
                    data[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
                }
                return n * 2;
            }
        });
    }

    // 等到这些样本在真实时间里已被录下
    private static void waitCaptured(int size) throws InterruptedException {
        long due;
        synchronized (Microphone.class) {
            if (startNanos == 0 || System.nanoTime() - (startNanos + delivered * 1000000000L / RATE) > 500000000L) {
                startNanos = System.nanoTime();
                delivered = 0;
            }
            delivered += size;
            due = startNanos + delivered * 1000000000L / RATE;
        }
        long wait = due - System.nanoTime();
        if (wait > 0) {
            Thread.sleep(wait / 1000000, (int) (wait % 1000000));
        }
    }

    private static synchronized int take(short[] data, int offset, int size) {
        for (int i = 0; i < size; i++) {
            data[offset + i] = pos < sound.length ? sound[pos++] : 0;
        }
        return size;
    }

    /** A voice-like sound: ms milliseconds of a 220 Hz tone with its overtones at the given peak amplitude. */
    public static short[] voice(int ms, int amplitude) {
        short[] samples = new short[ms * RATE / 1000];
        for (int i = 0; i < samples.length; i++) {
            double t = (double) i / RATE;
            double v = Math.sin(2 * Math.PI * 220 * t) * 0.6 + Math.sin(2 * Math.PI * 440 * t) * 0.3
                    + Math.sin(2 * Math.PI * 660 * t) * 0.1;
            samples[i] = (short) (v * amplitude);
        }
        return samples;
    }
}
