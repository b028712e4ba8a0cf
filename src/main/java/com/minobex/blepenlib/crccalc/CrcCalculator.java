/*
 * Computes a CRC bit by bit from an AlgoParams, feeding each byte into the top of the register,
 * highest bit first.
 */
package com.minobex.blepenlib.crccalc;

// 按位计算的CRC（高位在前）
public class CrcCalculator {
    private final AlgoParams mParams;

    public CrcCalculator(AlgoParams params) {
        mParams = params;
    }

    public long Calc(byte[] data, int offset, int length) {
        int width = mParams.width;
        long top = 1L << (width - 1);
        // A long shifted by 64 acts as a shift of 0, so width 64 takes an all-ones mask directly.
        long mask = width == 64 ? -1L : (1L << width) - 1;
        long crc = mParams.init & mask;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (long) (data[i] & 0xff) << (width - 8);
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & top) != 0 ? (crc << 1) ^ mParams.poly : crc << 1;
            }
            crc &= mask;
        }
        return (crc ^ mParams.xorOut) & mask;
    }
}
