/*
 * Reports the activation outcome: either the serial number, or an error id with its message.
 */
package com.lanvatia.core;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 激活回调
 */
public interface ActivationCallback {
	void onSuccess(String serialNumber);

	void onError(int errorId, ErrorCode.ErrorMsg errorMsg);
}
