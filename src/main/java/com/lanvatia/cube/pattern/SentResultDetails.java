/*
 * Holds the raw and sym flags, both false after construction, and serializes each under its own
 * name as 1 for true or 0 for false.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SentResultDetails {
	private boolean raw;
	private boolean sym;
	
	public SentResultDetails() {
		setRaw(false);
		setSym(false);
	}
		
	public boolean isRaw() {
		return raw;
	}
		
	public void setRaw(boolean raw) {
		this.raw = raw;
	}
		
	public boolean isSym() {
		return sym;
	}
		
	public void setSym(boolean sym) {
		this.sym = sym;
	}
	
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("raw", isRaw() ? 1 : 0);
		jobj.put("sym", isSym() ? 1 : 0);
		return jobj;
	}
}
