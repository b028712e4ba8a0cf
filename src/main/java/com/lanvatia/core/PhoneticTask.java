/*
 * Converts text to pinyin through the service on whatever thread runs it, then hands the result to
 * the callback if one was given.
 */
package com.lanvatia.core;

/**
 * 异步汉字转拼音
 */
class PhoneticTask implements Runnable {
	final CoreService service;
	final PhoneticCallback callback;
	final String text;

	PhoneticTask(CoreService service, PhoneticCallback callback, String text) {
		this.service = service;
		this.callback = callback;
		this.text = text;
	}

	@Override
	public void run() {
		String pinyin = service.getChinesePhonetic(text);
		if (callback != null) {
			callback.onResult(pinyin);
		}
	}
}
