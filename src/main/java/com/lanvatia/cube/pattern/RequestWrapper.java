/*
 * Pairs a core type with the scoring request built for it, choosing the concrete ScoreParam
 * subclass from the core type's numeric value. One constructor takes plain reference text, one a
 * RefText structure, and one an already built request. Serialization and appendRequest forward to
 * that request, so a request must be in place before either is called.
 */
package com.lanvatia.cube.pattern;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.param.request.CnSentRaw;
import com.lanvatia.cube.param.request.CnSentScore;
import com.lanvatia.cube.param.request.CnSentSynth;
import com.lanvatia.cube.param.request.CnWordRaw;
import com.lanvatia.cube.param.request.CnWordScore;
import com.lanvatia.cube.param.request.EnOseyScore;
import com.lanvatia.cube.param.request.EnPictScore;
import com.lanvatia.cube.param.request.EnPqanScore;
import com.lanvatia.cube.param.request.EnPredScore;
import com.lanvatia.cube.param.request.EnPrtlScore;
import com.lanvatia.cube.param.request.EnQ3a5Score;
import com.lanvatia.cube.param.request.EnScneScore;
import com.lanvatia.cube.param.request.EnSentChild;
import com.lanvatia.cube.param.request.EnSentRec;
import com.lanvatia.cube.param.request.EnSentScore;
import com.lanvatia.cube.param.request.EnSentSynth;
import com.lanvatia.cube.param.request.EnStrnScore;
import com.lanvatia.cube.param.request.EnWordChild;
import com.lanvatia.cube.param.request.EnWordScore;
import com.lanvatia.cube.param.request.ScoreParam;

import org.json.JSONObject;

public class RequestWrapper {
	private CoreType coreType;
	private ScoreParam request;
	private String refText;
	
	// cases are the core type values
	public RequestWrapper(CoreType coreType, String refText) {
		this.coreType = coreType;
		this.refText = refText;
		switch (coreType.getValue()) {
			case 176: {
				request = new EnWordChild(refText);
				break;
			}
	
			case 177: {
				request = new EnSentChild(refText);
				break;
			}
	
			case 192: {
				request = new EnWordScore(refText);
				break;
			}
	
			case 193: {
				request = new EnSentScore(refText);
				break;
			}

			case 194: {
				request = new EnPredScore(refText);
				break;
			}

			case 195: {
				request = new CnWordScore(refText);
				break;
			}
				
			case 215: {
				request = new CnWordRaw(refText);
				break;
			}			
			
			case 213: {
				request = new EnSentSynth(refText);
				break;
			}

			case 214: {
				request = new CnSentSynth(refText);
				break;
			}
			
			case 196: {
				request = new CnSentScore(refText);
				break;
			}
			
			case 197: {
				request = new EnSentRec(refText);
				break;
			}
			
			case 216: {
				request = new CnSentRaw(refText);
				break;
			}
		}
	}

	/**
	 * Accepts a different set of values, 225 through 231 plus 192 and 193, where 192 and 193 go to
	 * the RefText forms of EnWordScore and EnSentScore. The text is not stored here, so getRefText
	 * returns null unless setRefText is called.
	 */
	public RequestWrapper(CoreType coreType, RefText refText) {
		this.coreType = coreType;
		switch (coreType.getValue()) {
			case 227: {
				request = new EnPqanScore(refText);
				break;
			}
	
			case 226: {
				request = new EnScneScore(refText);
				break;
			}
	
			case 225: {
				request = new EnStrnScore(refText);
				break;
			}
	
			case 228: {
				request = new EnQ3a5Score(refText);
				break;
			}

			case 229: {
				request = new EnOseyScore(refText);
				break;
			}
			
			case 230: {
				request = new EnPictScore(refText);
				break;
			}
			
			case 231: {
				request = new EnPrtlScore(refText);
				break;
			}
				
			case 192: {
				request = new EnWordScore(refText);
				break;
			}
	
			case 193: {
				request = new EnSentScore(refText);
				break;
			}
		}
	}
	
	/**
	 * Uses the given request as is and leaves refText null.
	 */
	public RequestWrapper(CoreType coreType, ScoreParam request) {
		this.coreType = coreType;
		this.request = request;
	}
	
	public ScoreParam getRequest() {
		return request;
	}
	
	public void setRequest(ScoreParam request) {
		this.request = request;
	}
	
	/**
	 * Adds an extra key-value pair to the underlying request, which must not be null.
	 */
	public void appendRequest(String key, Object value) {
		request.addExtension(key,  value);
	}

	public CoreType getCoreType() {
		return coreType;
	}
	
	public void setCoreType(CoreType coreType) {
		this.coreType = coreType;
	}
	
	public void setRefText(String refText) {
		this.refText = refText;
	}
	
	public String getRefText() {
		return refText;
	}
	
	/**
	 * The JSON comes entirely from the request; coreType and refText are not added here.
	 */
	public JSONObject toJsonObject() {
		return request.toJsonObject();
	}
}
