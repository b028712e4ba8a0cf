/*
 * Holds the app key and secret key, filled from the shared AIConfig instance at construction, and
 * serializes them as a JSON object with "appKey" and "secretKey" entries. While Debug is enabled a
 * null value makes serialization throw JSONException; otherwise a null is handed to put unchecked.
 */
package com.lanvatia.cube.pattern;

import com.lanvatia.AIConfig;
import com.lanvatia.cube.util.Debug;

import org.json.JSONException;
import org.json.JSONObject;

public class Key {
	final static String TAG = Key.class.getSimpleName();
	
	private String appKey;
	private String secretKey;
	private AIConfig mConfig;
	
	/**
	 * Lazily caches the AIConfig singleton so both constructor lookups reuse one reference.
	 */
	private AIConfig getConfig() {
		if (mConfig == null) {
			mConfig = AIConfig.getInstance();
		}
		return mConfig;
	}
	
	/**
	 * 获取appKey
	 * @return appkey
	 */
	public String getAppKey() {
		return appKey;
	}
	
	/**
	 * 设置appKey
	 * @param appKey appkey
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
	
	/**
	 * 获取secretKey
	 * @return secretkey
	 */
	public String getSecretKey() {
		return secretKey;
	}
	
	/**
	 * 设置secretKey 
	 * @param secretKey secretkey
	 */
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
	
	public Key() {
		setAppKey(getConfig().getAppKey());
		setSecretKey(getConfig().getSecretKey());
	}
	
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		if (Debug.isEnabled() && getAppKey() == null) {
			throw new JSONException("appkey null.");
		}
		jobj.put("appKey", getAppKey());
		if (Debug.isEnabled() && getSecretKey() == null) {
			throw new JSONException("secretKey null.");
		}
		jobj.put("secretKey", getSecretKey());
		return jobj;
	}
	
	@Override
	public String toString() {
		try {
			return toJsonObject().toString();
		} catch (Exception e) {
			// If serialization throws, the default Object string is returned so toString itself
			// does not throw.
			return super.toString();
		}
	}
}
