/*
 * Fixed settings of a non-reflected CRC, read by CrcCalculator: width in bits, polynomial, initial
 * register and final XOR.
 */
package com.minobex.blepenlib.crccalc;

// CRC算法参数（不反射的CRC：宽度、多项式、初值、结果异或值）
public class AlgoParams {
    public final int width;
    public final long poly;
    public final long init;
    public final long xorOut;

    public AlgoParams(int width, long poly, long init, long xorOut) {
        this.width = width;
        this.poly = poly;
        this.init = init;
        this.xorOut = xorOut;
    }
}
