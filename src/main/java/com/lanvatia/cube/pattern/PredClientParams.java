/*
 * Holds four boolean flags, all false after construction, and turns them into a JSON object whose
 * keys ext_subitem_rank4, ext_word_details, ext_phn_details and ext_cur_snt each get 1 for true
 * and 0 for false.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONObject;

public class PredClientParams {

	private boolean extSubitemRank4;
	private boolean extWordDetails;
	private boolean extPhnDetails;
	private boolean extCurSnt;
	
	
	
	public PredClientParams() {
		setExtSubitemRank4(false);
		setExtWordDetails(false);
		setExtPhnDetails(false);
		setExtCurSnt(false);
	}

	public boolean isExtSubitemRank4() {
		return extSubitemRank4;
	}

	public void setExtSubitemRank4(boolean extSubitemRank4) {
		this.extSubitemRank4 = extSubitemRank4;
	}

	public boolean isExtWordDetails() {
		return extWordDetails;
	}

	public void setExtWordDetails(boolean extWordDetails) {
		this.extWordDetails = extWordDetails;
	}

	public boolean isExtPhnDetails() {
		return extPhnDetails;
	}

	public void setExtPhnDetails(boolean extPhnDetails) {
		this.extPhnDetails = extPhnDetails;
	}

	public boolean isExtCurSnt() {
		return extCurSnt;
	}

	public void setExtCurSnt(boolean extCurSnt) {
		this.extCurSnt = extCurSnt;
	}

	public JSONObject toJsonObject() {
		JSONObject jobj = null;
		// Exceptions are printed rather than thrown; because the object is created first, the
		// caller then receives a partly filled object instead of null.
		try {
			jobj = new JSONObject();
			jobj.put("ext_subitem_rank4", isExtSubitemRank4() ? 1 : 0);
			jobj.put("ext_word_details", isExtWordDetails() ? 1 : 0);
			jobj.put("ext_phn_details",   isExtPhnDetails() ? 1 : 0);
			jobj.put("ext_cur_snt",    isExtCurSnt() ? 1 : 0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jobj;
	}
}
