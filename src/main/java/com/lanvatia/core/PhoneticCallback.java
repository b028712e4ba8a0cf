/*
 * Receives the pinyin produced for a piece of Chinese text.
 */
package com.lanvatia.core;

/**
 * 汉字转拼音回调
 */
public interface PhoneticCallback {
	void onResult(String pinyin);
}
