/*
 * A predefined CRC-8 parameter set for CrcCalculator.
 */
package com.minobex.blepenlib.crccalc;

public class Crc8 {
    // CRC-8/ITU：多项式0x07，初值0，结果异或0x55，"123456789"的校验值为0xA1
    public static final AlgoParams Crc8Itu = new AlgoParams(8, 0x07, 0x00, 0x55);
}
