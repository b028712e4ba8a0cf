/*
 * Pairs a word with its possible pronunciations and serializes them as "word" plus "pron". "pron"
 * is an array holding one phoneme array per non-null Pron. The result is null unless both word and
 * prons are set, and "pron" is left out when the array is empty.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordPron {
	private String word;
	private Pron[] prons;

	/**
	 * 获取词文本
	 * @return 文本
	 */
	public String getWord() {
		return word;
	}
	
	/**
	 * 设置词文本
	 * @param word 文本
	 */
	public void setWord(String word) {
		this.word = word;
	}
	
	/**
	 * 获取所有发音
	 * @return 发音列表
	 */
	public Pron[] getProns() {
		return prons;
	}
	
	/**
	 * 设置发音
	 * @param prons 发音列表
	 */
	public void setProns(Pron[] prons) {
		this.prons = prons;
	} 
	
	public WordPron() {
		
	}
	
	public WordPron(String word, Pron[] prons) {
		setWord(word);
		setProns(prons);
	}

	public JSONObject toJsonObject() {
		JSONObject jobj = null;
		if (word != null && prons != null) {
			jobj = new JSONObject();
			// Exceptions are ignored here, leaving whatever was built before the failure.
			try {
				jobj.put("word", word);
				if (prons.length != 0) {
					JSONArray jarray = new JSONArray();
					for (int i = 0; i < prons.length; i++) {
						Pron pron = prons[i];
						if (pron != null) {
							jarray.put(pron.toJsonArray());
						}
					}
					jobj.put("pron", jarray);
				}
			} catch(Exception e) {
			} 
		}
		return jobj;
	}
}
