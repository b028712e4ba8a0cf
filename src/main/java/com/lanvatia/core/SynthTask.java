/*
 * Synthesizes text on the engine. It clears the executor's synth buffer, starts the engine with a
 * SyntheMessageCallback that holds the listener and output settings, and stops input at once. It
 * then polls until the assignment has a SyntheFile, the engine stops running, or RESULT_TIMEOUT
 * passes. Any failure is reported as 932015, and finally always lets the executor end the
 * assignment.
 */
package com.lanvatia.core;

import android.content.Context;

import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 合成：启动引擎合成文本，音频由SyntheMessageCallback写入文件
 */
class SynthTask implements Runnable {
	final CoreService service;
	final Assignment assignment;
	final String className;
	final String methodName;
	final String fileName;
	final Context context;
	final Engine engine;
	final CoreLaunchParam param;
	final OnSyntheProcessListener listener;
	final LaunchExtension extension;

	SynthTask(CoreService service, Assignment assignment, String className, String methodName, String fileName,
			Context context, Engine engine, CoreLaunchParam param, OnSyntheProcessListener listener,
			LaunchExtension extension) {
		this.service = service;
		this.assignment = assignment;
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.context = context;
		this.engine = engine;
		this.param = param;
		this.listener = listener;
		this.extension = extension;
	}

	@Override
	public void run() {
		CoreExecutor executor = service.coreDelegate;
		executor.synthBuffer.reset();
		engine.setRunning(true);
		try {
			byte[] id = new byte[64];
			// Stop follows start at once because no audio is fed. A nonzero return from either
			// call is reported as a failure.
			if (AIEngineProxy.aiengineStart(engine, param.getCoreLaunchParams(), id,
					new SyntheMessageCallback(executor, context, extension, assignment, listener), context) != 0
					|| AIEngineProxy.aiengineStop(engine) != 0) {
				listener.onError(932015, ErrorCode.getErrorMsg(932015, 2));
				return;
			}
			long end = System.currentTimeMillis() + CoreExecutor.RESULT_TIMEOUT;
			// Polls every 20 ms. The loop ends as soon as any one of the three conditions fails,
			// and a timeout ends it without an error.
			while (assignment.getSyntheFile() == null && engine.isRunning() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
		} catch (Exception e) {
			listener.onError(932015, ErrorCode.getErrorMsg(932015, 2));
		} finally {
			executor.end(assignment, engine);
		}
	}
}
