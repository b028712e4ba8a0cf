/*
 * Broadcast receiver that maps the active network to a NetState and passes it to the registered
 * listener.
 */
package com.lanvatia.cube.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化广播：把当前网络类型交给监听者
 */
public class NetworkReceiver extends BroadcastReceiver {
	public enum NetState {
		UNKNOWN, WIFI, MOBILE
	}

	public interface NetworkListener {
		void onNetStateChanged(NetState state);
	}

	private NetworkListener listener;

	public void setNetworkListener(NetworkListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// Starts as UNKNOWN, so having no active network, or a type other than Wi-Fi or mobile,
		// reports UNKNOWN.
		NetState state = NetState.UNKNOWN;
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
			state = NetState.WIFI;
		} else if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
			state = NetState.MOBILE;
		}
		// Broadcasts that arrive before setNetworkListener is called are dropped.
		if (listener != null) {
			listener.onNetStateChanged(state);
		}
	}
}
