/*
 * Wraps a JSONObject, which toJsonObject returns as the same instance with no copy.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONObject;

/**
 * 结构化参考文本（开放题型等），原样放入请求的refText
 */
public class RefText {
	private final JSONObject refText;

	public RefText(JSONObject refText) {
		this.refText = refText;
	}

	public JSONObject toJsonObject() {
		return refText;
	}
}
