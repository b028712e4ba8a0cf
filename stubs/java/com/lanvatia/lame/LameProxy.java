package com.lanvatia.lame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

/**
 * Stand-in for the JNI front of libmp3lame (the native library can't be had here):
 * the same calls, handed on to jump3r, the pure-Java LAME port.
 */
public class LameProxy {
    private static LameEncoder encoder;
    private static byte[] pending = new byte[0];

    public static synchronized void init(int inSampleRate, int channels, int outSampleRate, int outBitrate, int quality) {
        AudioFormat source = new AudioFormat(inSampleRate, 16, channels, true, false);
        // outSampleRate is ignored in this stub and never reaches the encoder, so jump3r settles
        // the output rate itself, whereas libmp3lame can resample to an output rate set with
        // lame_set_out_samplerate.
        encoder = new LameEncoder(source, outBitrate, channels == 1 ? LameEncoder.CHANNEL_MODE_MONO
                : LameEncoder.CHANNEL_MODE_JOINT_STEREO, quality, false);
        pending = new byte[0];
    }

    /** 编码单声道PCM（bufferRight不用），返回写入mp3buf的字节数 */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (encoder == null) {
            return -1;
        }
        byte[] pcm = new byte[pending.length + samples * 2];
        System.arraycopy(pending, 0, pcm, 0, pending.length);
        for (int i = 0; i < samples; i++) {
            pcm[pending.length + 2 * i] = (byte) bufferLeft[i];
            pcm[pending.length + 2 * i + 1] = (byte) (bufferLeft[i] >> 8);
        }
        int chunk = encoder.getPCMBufferSize();
        int off = 0;
        int written = 0;
        byte[] out = new byte[encoder.getMP3BufferSize()];
        while (pcm.length - off >= chunk) {
            int n = encoder.encodeBuffer(pcm, off, chunk, out);
            System.arraycopy(out, 0, mp3buf, written, n);
            written += n;
            off += chunk;
        }
        pending = java.util.Arrays.copyOfRange(pcm, off, pcm.length);
        return written;
    }

    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return -1;
        }
        int written = 0;
        byte[] out = new byte[encoder.getMP3BufferSize()];
        if (pending.length > 0) {
            written = encoder.encodeBuffer(pending, 0, pending.length, out);
            System.arraycopy(out, 0, mp3buf, 0, written);
            pending = new byte[0];
        }
        int n = encoder.encodeFinish(out);
        System.arraycopy(out, 0, mp3buf, written, n);
        return written + n;
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
