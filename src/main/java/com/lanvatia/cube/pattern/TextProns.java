/*
 * Pairs a sentence text with a list of pronunciations and serializes them as "text" and "prons".
 * "prons" is an array holding one phoneme array per Pron. Either key is left out when its value is
 * null, and "prons" is also left out when the list is empty.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextProns {
	private String text;
	private Pron[] prons;

	/**
	 * 获取句子文本
	 * @return 文本
	 */
	public String getText() {
		return text;
	}
	
	/**
	 * 设置句子文本
	 * @param text 文本
	 */
	public void setText(String text) {
		this.text = text;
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
	
	public TextProns() {
		
	}
	
	public TextProns(String text, Pron[] prons) {
		this.text = text;
		this.prons = prons;
	}
	
	public JSONObject toJsonObject() {
		JSONObject jobj = new JSONObject();
		try {
			if (text != null) {
				jobj.put("text", getText());
			}
			
			if (prons != null && prons.length > 0) {
				JSONArray jarray = new JSONArray();
				// This local shadows the field but refers to the same array.
				Pron[] prons = getProns();
				for (Pron pron : prons) {
					jarray.put(pron.toJsonArray());
				}
				jobj.put("prons", jarray);
			}
		} catch (JSONException e) {
		}
		return jobj;
	}

}
