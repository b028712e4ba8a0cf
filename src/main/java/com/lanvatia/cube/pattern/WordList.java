/*
 * Wraps an array of WordPron entries and serializes them under "wordlist" as an array of their
 * JSON objects, skipping null entries. A null or empty array gives null rather than an empty
 * object, so callers have to check the result.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordList {
	private WordPron[] wordProns;

	/**
	 * 获取词及其发音列表
	 * @return 词及其发音列表
	 */
	public WordPron[] getWordProns() {
		return wordProns;
	}

	/**
	 * 设置词及其发音列表
	 * @param wordProns 词及其发音列表
	 */
	public void setWordProns(WordPron[] wordProns) {
		this.wordProns = wordProns;
	}
	
	public WordList() {
		
	}
	
	public WordList(WordPron[] prons) {
		setWordProns(prons);
	}

	public JSONObject toJsonObject() {
		JSONObject jobj = null;
		if (wordProns != null && wordProns.length != 0) {
			jobj = new JSONObject();
			try {
				JSONArray jarray = new JSONArray();
				for (int i = 0; i < wordProns.length; i++) {
					WordPron wp = wordProns[i];
					if (wp != null) {
						jarray.put(wp.toJsonObject());
					}
				}
				jobj.put("wordlist", jarray);
			} catch(Exception e) {
			} 
		}
		return jobj;
	}
}
