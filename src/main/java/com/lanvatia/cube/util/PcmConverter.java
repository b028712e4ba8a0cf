/*
 * Packs 16-bit PCM samples into a little-endian byte array, two bytes per sample with the low byte
 * first.
 */
package com.lanvatia.cube.util;

/**
 * 16位PCM与字节转换（小端）
 */
public class PcmConverter {
    public static byte[] toBytes(short[] pcm) {
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            // The arithmetic shift keeps the sign, so the sample -2 (0xFFFE) becomes the bytes FE,
            // FF.
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return bytes;
    }
}
