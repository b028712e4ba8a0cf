/*
 * Builds private-protocol request frames. ToBytes serializes a command and its attribute set in
 * one pass. A voice frame is instead built in place in the caller's ByteBuffer, in this order:
 * write the placeholder head, append the opus frames, add the tail, then call setFinalBodyLen to
 * patch both lengths.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * 私有协议的请求：[命令 4字节大端][包体长度 4字节大端][包体：属性...结束属性]
 * 命令：1开始，2声音，16结束，224结束（异步识别）
 * 声音包的包体是一个属性(代码3)，值为若干 [长度 2字节小端][opus] 帧
 */
public class Request {
    public static final int HEAD_LEN = 8;
    public static final int START = 1;
    public static final int VOICE = 2;
    public static final int STOP = 16;
    public static final int STOP_ASYNC = 224;
    public static final int ATTR_VOICE = 3;

    private final int _code;
    private final Set<Attribute> _attrs;

    public Request(int code, Set<Attribute> attrs) {
        _code = code;
        _attrs = attrs;
    }

    public byte[] ToBytes() {
        // The body length starts at 5 to cover the end attribute appended after the loop. With one
        // attribute whose value is "ab", the body is 5 + 7 = 12 and the array is 20 bytes.
        int bodyLen = Attribute.HEAD_LEN;
        for (Attribute a : _attrs) {
            bodyLen += a.length();
        }
        ByteBuffer bb = ByteBuffer.allocate(HEAD_LEN + bodyLen);
        bb.putInt(_code);
        bb.putInt(bodyLen);
        for (Attribute a : _attrs) {
            a.put(bb);
        }
        new Attribute(Attribute.END, null).put(bb);
        return bb.array();
    }

    // 写声音包的头；包体长度和声音属性的长度待 setFinalBodyLen 填写
    public static void putVoiceHeadButLeaveBodyLengthUnknown(ByteBuffer bb) {
        bb.putInt(VOICE);
        bb.putInt(0);
        bb.put((byte) ATTR_VOICE);
        bb.putInt(0);
    }

    public static void putVoiceTail(ByteBuffer bb) {
        new Attribute(Attribute.END, null).put(bb);
    }

    // 按当前位置填写包体长度和声音属性的长度
    public static void setFinalBodyLen(ByteBuffer bb) {
        // Uses absolute offsets, so the frame must start at buffer position 0. It must also run
        // after putVoiceTail, because the voice length subtracts both the attribute head and the
        // end attribute. For example, ending at position 120 gives a body length of 112 and a
        // voice length of 102.
        int end = bb.position();
        bb.putInt(4, end - HEAD_LEN);
        bb.putInt(HEAD_LEN + 1, end - HEAD_LEN - Attribute.HEAD_LEN * 2);
    }
}
