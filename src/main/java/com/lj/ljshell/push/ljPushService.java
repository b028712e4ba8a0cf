/*
 * Runs up to two push providers side by side: an optional third-party one from
 * _createThirdPushService and, always, ljLjPush. Foreground and background events are forwarded to
 * both. runService must be called first, since the forwarders use m_myselfPushService without a
 * null check. As the callback for both providers, it records only whether a provider other than
 * ljLjPush started successfully.
 */
package com.lj.ljshell.push;

import android.app.Activity;

import com.lj.ljshell.push.lj.ljLjPush;

public class ljPushService implements ljPushCallback {

	private ljPushBase m_thirdPushService;
	private ljPushBase m_myselfPushService;
	private Activity   m_activity;
	
	private static boolean s_IsThirdServiceRun = false;
	
	public void runService (Activity activity) {
		
		m_thirdPushService = _createThirdPushService ();
		m_myselfPushService = new ljLjPush ();
		m_activity = activity;
		
		if (m_thirdPushService != null) {
			m_thirdPushService.runPushService(m_activity, this);
		}
		
		m_myselfPushService.runPushService(m_activity, this);
	}
	
	public void applicationEnterForeground () {
		if (m_thirdPushService != null) {
			m_thirdPushService.applicationEnterForeground();
		}
		
		m_myselfPushService.applicationEnterForeground();
	}

	public void applicationEnterBackground () {
		if (m_thirdPushService != null) {
			m_thirdPushService.applicationEnterBackground();
		}
		
		m_myselfPushService.applicationEnterBackground();
	}
	
	@Override
	public void pushRegId(ljPushBase service, String regId) {
		
	}

	@Override
	public void runPushServiceResult(ljPushBase service, boolean result) {
		
		// Once set, the static flag is never cleared in this class.
		if (result && service.getClass() != ljLjPush.class) {
			s_IsThirdServiceRun = true;
		}
	}
	
	public static boolean isThirdServiceRun () {
		return s_IsThirdServiceRun;
	}
	
	/**
	 * Returns null here, so only ljLjPush runs unless a subclass overrides this.
	 */
	protected ljPushBase _createThirdPushService () {
		return null;
	}
}
