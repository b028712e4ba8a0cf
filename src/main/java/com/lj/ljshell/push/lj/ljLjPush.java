/*
 * Starts LJShellService when push is requested and reports through the base class whether the
 * start went through. Foreground and background changes then reach that service as broadcasts
 * carrying a "cmd" extra.
 */
package com.lj.ljshell.push.lj;

import android.app.Activity;
import android.content.Intent;

import com.lj.ljshell.LJShellService;
import com.lj.ljshell.push.ljPushBase;
import com.lj.ljshell.push.ljPushCallback;

// 自己的推送：启动LJShellService（与推送服务器保持长连接），并把前后台的切换告诉它
public class ljLjPush extends ljPushBase {
	private static final String SERVICE_RECEIVER = "com.lj.ljshell.SERVICERECEIVER";

	@Override
	public void runPushService(Activity activity, ljPushCallback callback) {
		super.runPushService(activity, callback);

		boolean result = false;
		try {
			// startService returns null when no such service can be found, so result is false
			// then, and also when starting throws.
			result = activity.startService(new Intent(activity, LJShellService.class)) != null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		_runPushServiceCallback(result);
	}

	@Override
	public void applicationEnterForeground() {
		_sendCommand("ForeGround");
	}

	@Override
	public void applicationEnterBackground() {
		_sendCommand("BackGround");
	}

	private void _sendCommand(String cmd) {
		// Without an activity there is nothing to send from, so the change is dropped, not queued.
		if (m_activity == null)
			return;

		Intent intent = new Intent(SERVICE_RECEIVER);
		intent.putExtra("cmd", cmd);
		// Setting the package limits the broadcast to this app, so other apps don't receive it.
		intent.setPackage(m_activity.getPackageName());
		m_activity.sendBroadcast(intent);
	}
}
