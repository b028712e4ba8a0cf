/*
 * Wraps a list of phoneme strings and turns it into a JSON array in the same order, skipping null
 * entries. A null or empty list yields an empty array rather than null.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONArray;

public class Pron {

	private String[] phoneme;

	/**
	 * 获取所有音素
	 * @return 音素列表
	 */
	public String[] getPhoneme() {
		return phoneme;
	}

	/**
	 * 设置音素
	 * @param phoneme 音素列表
	 */
	public void setPhoneme(String[] phoneme) {
		this.phoneme = phoneme;
	}

	public Pron() {
		
	}
	
	public Pron(String[] phoneme) {
		setPhoneme(phoneme);
	}
	
	public JSONArray toJsonArray() {
		JSONArray jarray = new JSONArray();
		if (phoneme != null && phoneme.length != 0) {
			try {
				for (int i = 0; i < phoneme.length; i++) { 	
					String ph = phoneme[i];
					if (ph != null) {
						jarray.put(ph);
					}
				}
			} catch(Exception e) {
			} 
		}
		
		return jarray;
	}
}
