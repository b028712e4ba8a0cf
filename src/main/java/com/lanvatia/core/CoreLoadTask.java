/*
 * A Runnable that creates a native engine from the create params for every CoreType and reports it
 * to the listener. If creation throws, the error is logged with the location given by className,
 * methodName and fileName, and reported with the exception text. An engine with a zero pointer is
 * reported under the same error code with the standard message. The online flag is copied from the
 * param before the validity check.
 */
package com.lanvatia.core;

import android.content.Context;

import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;

/**
 * 创建引擎
 */
class CoreLoadTask implements Runnable {
	final CoreService service;
	final Context context;
	final CoreCreateParam param;
	final OnCreateProcessListener listener;
	final String className;
	final String methodName;
	final String fileName;

	CoreLoadTask(CoreService service, Context context, CoreCreateParam param, OnCreateProcessListener listener,
			String className, String methodName, String fileName) {
		this.service = service;
		this.context = context;
		this.param = param;
		this.listener = listener;
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
	}

	@Override
	public void run() {
		Engine engine;
		try {
			engine = AIEngineProxy.aiengineNew(param.getCoreCreateParams(), context, true, true, CoreType.values());
		} catch (Exception e) {
			CubeLogger.error(e, className + "." + methodName + "(" + fileName + ") engine create param error.");
			// The message carries the exception text while the description comes from the standard
			// table. String.valueOf turns a null message into "null".
			listener.onError(912013, new ErrorCode.ErrorMsg(912013, String.valueOf(e.getMessage()),
					ErrorCode.getErrorMsg(912013, 2).getDescription()));
			return;
		}
		engine.setOnline(param.isOnline());
		if (engine.isValid()) {
			listener.onCompletion(0, engine);
		} else {
			listener.onError(912013, ErrorCode.getErrorMsg(912013, 2));
		}
	}
}
