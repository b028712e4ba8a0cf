// Stand-in for the vendor's native Opus encoder (a JNI wrapper of libopus, not in this repository):
// hands 16 kHz mono 16-bit PCM frames of 20 ms on to the pure-Java Opus codec Concentus.
package cn.yunzhisheng.oraleval.sdk;

import io.github.jaredmdobson.concentus.OpusApplication;

public class OpusEncoder {
    static final int SAMPLE_RATE = 16000;

    private io.github.jaredmdobson.concentus.OpusEncoder _enc;

    public OpusEncoder() {
        try {
            _enc = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // pcm: little-endian 16-bit samples (640 bytes = 20 ms); returns the byte count written to out, or <0 on error
    public int encode(byte[] pcm, byte[] out) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        try {
            return _enc.encode(samples, 0, samples.length, out, 0, out.length);
        } catch (Exception e) {
            return -1;
        }
    }

    public void destory() {
        _enc = null;
    }
}
