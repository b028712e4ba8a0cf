/*
 * Scores the last recording again. It starts a session, asks the native engine to redo it with the
 * service's last token id, and lets the executor deliver results using the last launch params and
 * record file, flagged as a redo.
 */
package com.lanvatia.core;

import android.content.Context;

import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 用上次的录音重新评测
 */
class RedoTask implements Runnable {
	final CoreService service;
	final Assignment assignment;
	final Engine engine;
	final Context context;
	final OnLaunchProcessListener listener;

	RedoTask(CoreService service, Assignment assignment, Engine engine, Context context, Engine redoEngine,
			OnLaunchProcessListener listener) {
		this.service = service;
		this.assignment = assignment;
		// A separate redo engine, when one is given, takes the place of the normal engine.
		this.engine = redoEngine != null ? redoEngine : engine;
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		CoreExecutor executor = service.coreDelegate;
		executor.startSession();
		engine.setRunning(true);
		try {
			if (AIEngineProxy.aiengineRedo(engine, service.getLastTokenId(), new GuardedMessageCallback(executor, assignment), context) != 0) {
				listener.onError(922015, ErrorCode.getErrorMsg(922015, 2));
				return;
			}
			executor.deliver(assignment, engine, service.getLastLaunchParam(), listener, service.defaultRecordFile, true);
		} catch (InterruptedException e) {
			listener.onError(922016, ErrorCode.getErrorMsg(922016, 2));
		} finally {
			executor.end(assignment, engine);
		}
	}
}
