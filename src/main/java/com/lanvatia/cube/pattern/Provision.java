/*
 * Holds the provision file path read from AIConfig at construction and serializes it as a single
 * "provision" entry. A null path always throws JSONException, whether or not Debug is on, and
 * toString then falls back to the default Object string.
 */
package com.lanvatia.cube.pattern;

import com.lanvatia.AIConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Provision {
	
	private String provisionPath;
	private AIConfig mConfig;
	public Provision() {
		setProvisionPath(getConfig().getProvisionFile());
	}
	
	private AIConfig getConfig() {
		if (mConfig == null) {
			mConfig = AIConfig.getInstance();
		}
		return mConfig;
	}
	
	public void setProvisionPath(String path) {
		this.provisionPath = path;
	}
	
	public String getProvisionPath() {
		return provisionPath;
	}
	
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		if (getProvisionPath() == null) {
			throw new JSONException("provision file not exist!");
		}
		jobj.put("provision", getProvisionPath());
		return jobj;
	}

	@Override
	public String toString() {
		try {
			return toJsonObject().toString();
		} catch (Exception e) {
			return super.toString();
		}
	}
}
