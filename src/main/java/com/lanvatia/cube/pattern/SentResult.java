/*
 * Holds sentence result options: whether continuous-speech handling is on, off by default, and a
 * SentResultDetails whose raw and sym flags this class exposes through its own accessors.
 * Serialization writes "use_contispeech" as 1 or 0 and nests the details object under "details".
 */
package com.lanvatia.cube.pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SentResult {
	final static String TAG = SentResult.class.getSimpleName();
	
	private boolean useContiSpeech;	
	
	/**
	 * 是否启用连读处理；默认false
	 * @return true启用连读处理
	 */
	public boolean isUseContiSpeech() {
		return useContiSpeech;
	}
	
	/**
	 * 是否启用连读处理
	 * @param useContiSpeech true启用连读处理
	 */
	public void setUseContiSpeech(boolean useContiSpeech) {
		this.useContiSpeech = useContiSpeech;
	}
	
	
	/**
	 * Set by the constructor through a private setter that nothing else calls, so the raw and sym
	 * accessors can use it without a null check.
	 */
	private SentResultDetails _sentResultDetails;

	public boolean isResultDetailsRaw() {
		return getResultDetailParam().isRaw();
	}
	
	public void setResultDetailsRaw(boolean isRaw) {
		getResultDetailParam().setRaw(isRaw);
	}
	
	public boolean isResultDetailsSym() {
		return getResultDetailParam().isSym();
	}
	
	public void setResultDetailsSym(boolean isSym) {
		getResultDetailParam().setSym(isSym);
	}

	public SentResult() {
		setUseContiSpeech(false);
		setResultDetailParam(new SentResultDetails());
	}
	
	private SentResultDetails getResultDetailParam() {
		return _sentResultDetails;
	}
	private void setResultDetailParam(SentResultDetails sentResultDetails) {
		this._sentResultDetails = sentResultDetails;
	}
	
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("use_contispeech", isUseContiSpeech() ? 1 : 0);
		if (_sentResultDetails != null) {
			jobj.put("details",  getResultDetailParam().toJsonObject());
		}
		
		return jobj;
	}
}
