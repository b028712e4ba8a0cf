/*
 * Takes its enable flag from the AIConfig debug setting and its output path from the configured
 * log path, then serializes them as "enable" (1 or 0) and, only when enabled, "output".
 */
package com.lanvatia.cube.pattern;

import com.lanvatia.AIConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class Prof {
	private boolean enable;
	private String output;
	private AIConfig mConfig;
	
	public boolean isEnable() {
		return enable;
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getOutput() {
		return output;
	}
	
	public void setOutput(String output) {
		this.output = output;
	}

	private AIConfig getConfig() {
		if (mConfig == null) {
			mConfig = AIConfig.getInstance();
		}
		return mConfig;
	}

	public Prof() {
		setEnable(getConfig().isDebugEnable());
		setOutput(getConfig().getLogPath());
	}
	
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("enable", isEnable() ? 1 : 0);
		// An enabled profile with no log path throws whether or not Debug is on, unlike the
		// Debug-only checks in Key and Native.
		if (isEnable()) {
			if (getOutput() == null) {
				throw new JSONException("log path not exist!");
			}
			jobj.put("output", getOutput());
		}
		return jobj;
	}
}
