/*
 * Passes each network state that the receiver reports straight to the service's setNetState, with
 * no filtering.
 */
package com.lanvatia.core;

import com.lanvatia.cube.android.NetworkReceiver;

/**
 * 网络变化时更新服务的网络状态
 */
class NetworkChangeListener implements NetworkReceiver.NetworkListener {
	final CoreService service;

	NetworkChangeListener(CoreService service) {
		this.service = service;
	}

	@Override
	public void onNetStateChanged(NetworkReceiver.NetState state) {
		service.setNetState(state);
	}
}
