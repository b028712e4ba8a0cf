/*
 * A Runnable that asks CoreService for the serial number. It reports success with that number, or
 * a fixed error code when the number is null. The callback runs on whichever thread runs the task.
 */
package com.lanvatia.core;

import android.content.Context;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 激活：向激活服务注册序列号
 */
class ActivationTask implements Runnable {
	final CoreService service;
	final Context context;
	final ActivationCallback callback;

	ActivationTask(CoreService service, Context context, ActivationCallback callback) {
		this.service = service;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void run() {
		String serial = service.getSerialNumber(context);
		if (serial != null) {
			callback.onSuccess(serial);
		} else {
			callback.onError(950010, ErrorCode.getErrorMsg(950010, 2));
		}
	}
}
