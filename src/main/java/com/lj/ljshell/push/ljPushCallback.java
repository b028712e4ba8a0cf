/*
 * Callback through which a push provider reports its start result and registration id.
 */
package com.lj.ljshell.push;

public interface ljPushCallback {
	public void runPushServiceResult (ljPushBase service, boolean result);
	public void pushRegId (ljPushBase service, String regId);
}
