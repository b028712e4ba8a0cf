/*
 * Decodes one engine callback into a token id and text as UTF-8, and keeps the assignment it
 * belongs to.
 */
package com.lanvatia.cube.output;

import com.lanvatia.cube.Assignment;

import java.nio.charset.StandardCharsets;

/**
 * 引擎回调的一条JSON消息
 */
public class JsonMessage {
    private final String tokenId;
    private final String text;
    private final Assignment assignment;

    public JsonMessage(byte[] id, byte[] data, int size, Assignment assignment) {
        // A null id gives a null token id, not an empty one.
        this.tokenId = id == null ? null : new String(id, StandardCharsets.UTF_8).trim();
        // Only the first size bytes count, capped at the array length. A null payload becomes an
        // empty string, and both strings are trimmed.
        this.text = data == null ? "" : new String(data, 0, Math.min(size, data.length), StandardCharsets.UTF_8).trim();
        this.assignment = assignment;
    }

    public String getTokenId() {
        return tokenId;
    }

    public String getText() {
        return text;
    }

    public Assignment getAssignment() {
        return assignment;
    }
}
