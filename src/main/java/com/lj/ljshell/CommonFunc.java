/*
 * Converts an int to and from 4 bytes, little-endian; for example, 0x12345678 becomes 78 56 34 12.
 */
package com.lj.ljshell;

// 通讯包头：4字节整数，低位在前（推送服务器用同样的字节序）
public class CommonFunc {
	public static void intToBytes(int value, byte[] buf, int offset) {
		buf[offset] = (byte) (value & 0xFF);
		buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
		buf[offset + 2] = (byte) ((value >> 16) & 0xFF);
		buf[offset + 3] = (byte) ((value >> 24) & 0xFF);
	}

	public static int bytesToInt(byte[] buf) {
		// Reads only the first four bytes; masking with 0xFF stops negative bytes from
		// sign-extending into the higher bits.
		return (buf[0] & 0xFF) | ((buf[1] & 0xFF) << 8) | ((buf[2] & 0xFF) << 16) | ((buf[3] & 0xFF) << 24);
	}
}
