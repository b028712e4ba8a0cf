/*
 * Holds one fixed license byte array and returns that same array instance on every getBytes call.
 */
package com.lj.ljshell.digitalpen.tstudent;

public final class License {
    // 数字笔SDK的license文件内容（占位，需替换为实际license数据）
    private final static byte[] BYTES = new byte[]{/* LICENSE_BYTES_PLACEHOLDER */};

    public static byte[] getBytes() {
        return BYTES;
    }
}
