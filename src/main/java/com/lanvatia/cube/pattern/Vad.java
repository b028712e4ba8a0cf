/*
 * Collects voice activity detection settings and produces two JSON shapes. The launch object holds
 * the enable flag and the reference duration. The create object holds the enable flag, the
 * resource path, speechLowSeek, the sample rate and the strip flag. The enable flag comes from the
 * caller, the other values are fixed defaults, and the resource path comes from AIConfig.
 */
package com.lanvatia.cube.pattern;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.util.Debug;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Vad {
	private AIConfig mConfig;
	private boolean vadEnable;
	private String vadPath;
	private int speechLowSeek;
	private int sampleRate;
	private boolean strip;
	private long refDuration;

	/**
	 * Defaults are no stripping, zero reference duration, speechLowSeek 60 and a 16000 sample
	 * rate. The path is made absolute only when AIConfig has a VAD resource; otherwise it stays
	 * null.
	 */
	public Vad(boolean enable) {
		setStrip(false);
		setRefDuration(0);
		setVadEnable(enable);
		setSpeechLowSeek(60);
		setSampleRate(16000);
		if (getConfig().getVadRes() != null) {
			setVadPath(new File(getConfig().getVadRes()).getAbsolutePath());	
		}
	}
	
	private AIConfig getConfig() {
		if (mConfig == null) {
			mConfig = AIConfig.getInstance();
		}
		return mConfig;
	}
	
	public boolean isVadEnable() {
		return vadEnable;
	}
	
	public void setVadEnable(boolean vadEnable) {
		this.vadEnable = vadEnable;
	}
	
	public String getVadPath() {
		return vadPath;
	}
	
	public void setVadPath(String vadPath) {
		this.vadPath = vadPath;
	}
	
	public int getSpeechLowSeek() {
		return speechLowSeek;
	}
	
	public void setSpeechLowSeek(int speechLowSeek) {
		this.speechLowSeek = speechLowSeek;
	}
	
	public int getSampleRate() {
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
	
	public boolean getStrip() {
		return strip;
	}
	
	public void setStrip(boolean strip) {
		this.strip = strip;
	}
	
	public long getRefDuration() {
		return refDuration;
	}
	
	public void setRefDuration(long refDuration) {
		this.refDuration = refDuration;
	}
	
	public JSONObject toLaunchJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("vadEnable", isVadEnable() ? 1 : 0);
		jobj.put("refDuration", getRefDuration());
		return jobj;
	}
	
	public JSONObject toCreateJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("enable", isVadEnable() ? 1 : 0);
		
		// Only while Debug is on does an enabled VAD with no path throw; otherwise a null path
		// goes to put unchecked.
		if (Debug.isEnabled()) {
			if (isVadEnable()) {
				if (getVadPath() == null) {
					throw new JSONException("vad not exist!");
				}
			}
		}
		jobj.put("res", getVadPath());
		jobj.put("speechLowSeek", getSpeechLowSeek()); /*连续静音最小长度，默认60*/
		jobj.put("sampleRate", getSampleRate()); /*采样率，默认16000*/
		jobj.put("strip", getStrip() ? 1 : 0); /*是否裁剪头尾部静音帧，默认false*/
		return jobj;
	}
}
