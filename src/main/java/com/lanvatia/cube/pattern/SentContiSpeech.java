/*
 * Holds continuous-speech options: a use_only_conti flag plus two optional arrays of Continue
 * pairs, conn and noconn. Serialization writes each pair as a two-element array of previous then
 * next, and leaves out any array that is null or empty.
 */
package com.lanvatia.cube.pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SentContiSpeech {
	private boolean useOnlyConti;
	private Continue conn[];
	private Continue noconn[];
	
	
	public SentContiSpeech() {
		setUseOnlyConti(false);
		setConn(null);
		setNoconn(null);
	}

	public boolean isUseOnlyConti() {
		return useOnlyConti;
	}

	public void setUseOnlyConti(boolean useOnlyConti) {
		this.useOnlyConti = useOnlyConti;
	}

	public Continue[] getConn() {
		return conn;
	}

	public void setConn(Continue[] conn) {
		this.conn = conn;
	}

	public Continue[] getNoconn() {
		return noconn;
	}

	public void setNoconn(Continue[] noconn) {
		this.noconn = noconn;
	}

	public JSONObject toJsonObject() {
		JSONObject jobj = null;
		// Exceptions are printed rather than thrown, so the caller may get a partly filled object.
		// For example, conn holding one pair with previous p and next n yields "conn": [[p, n]].
		try {
			jobj = new JSONObject();
			jobj.put("use_only_conti", isUseOnlyConti() ? 1 : 0);
			if (conn != null && conn.length != 0) {
				JSONArray array1 = new JSONArray();
				for (int i = 0; i < conn.length; i++) {
					JSONArray array2 = new JSONArray();
					array2.put(conn[i].getPrevious());
					array2.put(conn[i].getNext());
					array1.put(array2);
				}
				jobj.put("conn", array1);
			}
			if (noconn != null && noconn.length != 0) {
				JSONArray  array1 = new JSONArray();
				for (int i = 0; i < noconn.length; i++) {
					JSONArray array2 = new JSONArray();
					array2.put(noconn[i].getPrevious());
					array2.put(noconn[i].getNext());
					array1.put(array2);
				}
				jobj.put("noconn", array1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jobj;
	}
}
