/*
 * Encodes and decodes one type-length-value field of the private protocol. Request writes
 * attributes with put, and Response reads them back with readAll. length must match exactly what
 * put writes, because Request sizes its buffer from length before writing.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * 私有协议的属性：[代码 1字节][长度 4字节大端][UTF-8的值]；包体是一串属性，以代码0、长度0的属性结束
 */
public class Attribute {
    static final Charset UTF8 = Charset.forName("UTF-8");
    public static final int END = 0;
    public static final int HEAD_LEN = 5;

    public int Code;
    public String Value;

    public Attribute(int code, String value) {
        Code = code;
        Value = value;
    }

    public int length() {
        // Counts UTF-8 bytes, not chars. For example, the value "é" adds 2 bytes, giving a length
        // of 7.
        return HEAD_LEN + (Value == null ? 0 : Value.getBytes(UTF8).length);
    }

    public void put(ByteBuffer bb) {
        byte[] v = Value == null ? new byte[0] : Value.getBytes(UTF8);
        bb.put((byte) Code);
        bb.putInt(v.length);
        bb.put(v);
    }

    // 读出包体里的属性，直到结束属性
    public static List<Attribute> readAll(ByteBuffer bb) {
        List<Attribute> attrs = new ArrayList<Attribute>();
        // Stops at the end marker or when fewer than 5 bytes remain, so a body without an end
        // attribute still returns what was read.
        while (bb.remaining() >= HEAD_LEN) {
            // The code byte is read signed, so codes above 127 come back negative.
            int code = bb.get();
            int len = bb.getInt();
            if (code == END) {
                break;
            }
            byte[] v = new byte[len];
            bb.get(v);
            attrs.add(new Attribute(code, new String(v, UTF8)));
        }
        return attrs;
    }

    /**
     * Hashes by code alone: attributes that differ only in value share a bucket but still compare
     * unequal.
     */
    @Override
    public int hashCode() {
        return Code;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Attribute && ((Attribute) o).Code == Code
                && (Value == null ? ((Attribute) o).Value == null : Value.equals(((Attribute) o).Value));
    }
}
