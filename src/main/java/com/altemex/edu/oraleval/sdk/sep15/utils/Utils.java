/*
 * Static helpers that wrap one value in a map under a key, and that write and read 32-bit ints as
 * four big-endian bytes on streams and byte buffers. Writers and readers use the same byte order,
 * so a value written by either WriteInt reads back unchanged through either ReadInt.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;

public class Utils {

    /**
     * Returns a new map holding the single entry kind -> param.
     */
    static public HashMap<String, Object> getParam(Object param, String kind) {
        HashMap<String, Object> p = new HashMap<String, Object>();
        p.put(kind, param);
        return p;
    }


    /**
     * Writes the high byte first. Example: 0x01020304 writes 1, 2, 3, 4. The final & 0xff drops
     * the sign bits that >> copies in for the top byte of a negative value.
     */
    public static void WriteInt(int i, OutputStream os) throws IOException {
        int v = i;
        for (int count = 0; count < 4; count++) {
            int offset = (3 - count) * 8;
            int mask = 0xff << offset;
            v = i & mask;
            v = v >> offset;
            v = v & 0xff;
            os.write(v);
        }
    }

    public static void WriteInt(int i, ByteBuffer wrap) {
        int v = i;
        for (int count = 0; count < 4; count++) {
            int offset = (3 - count) * 8;
            int mask = 0xff << offset;
            v = i & mask;
            v = v >> offset;
            v = v & 0xff;
            wrap.put((byte) v);
        }
    }

    public static int ReadInt(InputStream is) throws IOException {
        byte[] bts = new byte[4];
        // Throws IllegalArgumentException on any short read, even when the stream simply returned
        // fewer than 4 bytes before its end.
        int rd = is.read(bts, 0, 4);
        if (rd < 4) {
            throw new IllegalArgumentException("stream return " + rd + " at trying read 4 bytes");
        }
        return IntfromByte(bts, 0);
    }

    /**
     * Moves the buffer position forward by 4; it throws BufferUnderflowException if fewer than 4
     * bytes remain.
     */
    public static int ReadInt(ByteBuffer through) {
        byte[] bts = new byte[4];
        for (int i = 0; i < 4; i++) {
            bts[i] = through.get();
        }

        return IntfromByte(bts, 0);
    }

    /**
     * Reads bytes[offset] to bytes[offset+3] as big-endian; masking each byte with 0xff keeps
     * negative bytes from setting the higher bits.
     */
    public static int IntfromByte(byte[] bytes, int offset) {
        int v = 0;
        v |= (bytes[offset + 0] & 0xff) << 24;
        v |= (bytes[offset + 1] & 0xff) << 16;
        v |= (bytes[offset + 2] & 0xff) << 8;
        v |= (bytes[offset + 3] & 0xff) << ((3 - 3) * 8);
        return v;
    }
}
