/*
 * Reports engine creation by id: either an error message or the finished engine.
 */
package com.lanvatia.core;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 引擎创建回调
 */
public interface OnCreateProcessListener {
	void onError(int createId, ErrorCode.ErrorMsg errorMsg);

	void onCompletion(int createId, Engine engine);
}
