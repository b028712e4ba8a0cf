/*
 * Base for push providers. runPushService stores the callback and activity, and the helpers report
 * the start result and registration id to that callback, doing nothing when none is set.
 */
package com.lj.ljshell.push;

import android.app.Activity;

public class ljPushBase {

	protected ljPushCallback m_callBack = null;
	protected Activity m_activity = null;
	protected String m_regId = "";
	
	public void runPushService (Activity activity, ljPushCallback callback) {
		m_callBack = callback;
		m_activity = activity;
	}
	public void applicationEnterForeground () {}
	public void applicationEnterBackground () {}
	
	/**
	 * Ignores null, empty or unchanged ids, so pushRegId fires only when the id changes.
	 */
	protected void _setRegId (String regId) {
		if (regId == null || regId.isEmpty())
			return;
		
		if (regId.equals(m_regId))
			return;
		
		m_regId = regId;
		_pushRegIdCallback ();
	}
	
	protected void _runPushServiceCallback (boolean result) {
		if (m_callBack == null)
			return;
		
		m_callBack.runPushServiceResult(this, result);
	}
	
	private void _pushRegIdCallback () {
		if (m_callBack == null)
			return;
		
		m_callBack.pushRegId(this, m_regId);
	}
}
