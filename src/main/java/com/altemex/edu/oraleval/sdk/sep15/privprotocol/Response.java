/*
 * Parses a private-protocol response in two steps. setHead reads the result code and body length
 * from the 8-byte head. setBody then reads attributes from the body and sets FillDone. setBody
 * relies on BodyLen, so setHead must run first. Attribute codes other than the three known ones
 * are ignored.
 */
package com.altemex.edu.oraleval.sdk.sep15.privprotocol;

import java.nio.ByteBuffer;

/**
 * 私有协议的应答：[结果码 4字节大端][包体长度 4字节大端][包体：属性...结束属性]
 * 结果码0为成功；属性：1 值（评测结果），2 录音的mp3地址，3 异步识别的结果地址
 */
public class Response {
    public static final int ATTR_VALUE = 1;
    public static final int ATTR_MP3_URL = 2;
    public static final int ATTR_RESULT_URL = 3;

    public int BodyLen;
    public boolean FillDone = false;
    public int Code;
    public String Value;
    private String _mp3;
    private String _resultUrl;

    public void setHead(byte[] head) {
        ByteBuffer bb = ByteBuffer.wrap(head);
        Code = bb.getInt();
        BodyLen = bb.getInt();
    }

    public void setBody(byte[] body) {
        // The wrap is limited to BodyLen, so bytes past the body in the array are ignored.
        for (Attribute a : Attribute.readAll(ByteBuffer.wrap(body, 0, BodyLen))) {
            if (a.Code == ATTR_VALUE) {
                Value = a.Value;
            } else if (a.Code == ATTR_MP3_URL) {
                _mp3 = a.Value;
            } else if (a.Code == ATTR_RESULT_URL) {
                _resultUrl = a.Value;
            }
        }
        FillDone = true;
    }

    public String getMp3URL() {
        return getMp3URL(_mp3);
    }

    public String getResultURL() {
        return _resultUrl;
    }

    // 服务器给出的录音地址（HTTPS备份时在应答头 session-id 里）；空为没有
    public static String getMp3URL(String url) {
        return url == null || url.trim().isEmpty() ? null : url.trim();
    }
}
