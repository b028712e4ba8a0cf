/*
 * Runs one recording evaluation when executed. It opens a session on the service's executor, marks
 * the engine running, swaps Chinese reference text for pinyin, and starts the native engine with a
 * message callback. It then picks the audio file, starts the recorder with a RecordEventListener,
 * and has the executor deliver engine messages to the listener. Whatever happens, the finally
 * block stops a recorder that is still running and lets the executor end the assignment.
 */
package com.lanvatia.core;

import android.content.Context;

import com.lanvatia.AIEngine;
import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;
import com.lanvatia.media.IRecorder;

import java.io.File;

/**
 * 录音评测：启动引擎，录音（麦克风或文件）送入引擎，分发消息直到结果
 */
class RecordTask implements Runnable {
	final CoreService service;
	final Assignment assignment;
	final Engine engine;
	final String className;
	final String methodName;
	final String fileName;
	final Context context;
	final CoreLaunchParam param;
	final OnLaunchProcessListener listener;
	final LaunchExtension extension;

	RecordTask(CoreService service, Assignment assignment, Engine engine, String className, String methodName,
			String fileName, Context context, CoreLaunchParam param, OnLaunchProcessListener listener,
			LaunchExtension extension) {
		this.service = service;
		this.assignment = assignment;
		this.engine = engine;
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.context = context;
		this.param = param;
		this.listener = listener;
		this.extension = extension;
	}

	@Override
	public void run() {
		CoreExecutor executor = service.coreDelegate;
		executor.startSession();
		engine.setRunning(true);
		try {
			// 中文题型：参考文本转为带调拼音，汉字留给结果后处理
			String refText = param.getRefText();
			// Applies only when the core type name starts with "cn." and the text holds at least
			// one character in U+4E00–U+9FA5; (?s) lets . match newlines, so multi-line text still
			// qualifies. Only the request's copy is replaced; param.getRefText keeps the
			// characters.
			if (param.getCoreType().getType().startsWith("cn.") && refText != null
					&& refText.matches("(?s).*[\\u4e00-\\u9fa5].*")) {
				service.setLastCnWord(refText);
				param.getRequest().setRefText(service.getChinesePhonetic(refText));
			}
			// The native start writes the session token into this 64-byte buffer, and the unused
			// bytes stay zero.
			byte[] id = new byte[64];
			// The executor's config picks a logging callback in Android debug mode and a guarded
			// one otherwise; both are built from the same executor and assignment.
			AIEngine.aiengine_callback callback = executor.getConfig().isAndroidDebug()
					? new LoggingMessageCallback(executor, assignment) : new GuardedMessageCallback(executor, assignment);
			// A nonzero return means the engine did not start. The error is reported as 922015,
			// and the return still runs finally, which ends the assignment.
			if (AIEngineProxy.aiengineStart(engine, param.getCoreLaunchParams(), id, callback, context) != 0) {
				listener.onError(922015, ErrorCode.getErrorMsg(922015, 2));
				return;
			}
			// trim() removes the trailing zero bytes, because it strips every character up to
			// U+0020.
			String tokenId = new String(id).trim();
			// An audio source supplied through the extension wins; otherwise the executor resolves
			// a file from the context and the token id.
			File file = extension != null && extension.getAudioSource() != null ? extension.getAudioSource()
					: executor.resolveRecordFile(context, tokenId);
			// Token, params and file are stored on the service so that RedoTask can reuse them
			// later.
			service.setLastTokenId(id);
			service.setLastLaunchParam(param);
			service.defaultRecordFile = file;
			IRecorder recorder = assignment.getRecorder();
			recorder.reset();
			// 录音机的错误经RecordEventListener报告（recording置true）；未报错时录音线程可能稍后才开始
			if (recorder.start(file, new RecordEventListener(executor, className, methodName, fileName, listener, engine)) != 0
					&& executor.recording) {
				// Reached only when start returned nonzero and the flag is set, so the engine
				// session is cancelled and nothing is delivered. A failure without the flag falls
				// through to deliver.
				AIEngineProxy.aiengineCancel(engine);
				return;
			}
			// The last argument false marks a fresh run; RedoTask passes true.
			executor.deliver(assignment, engine, param, listener, file, false);
		} catch (Exception e) {
			// Any exception, including a JSONException from building the launch params, is logged
			// with the caller's class, method and file, then reported as 922015.
			CubeLogger.error(e, className + "." + methodName + "(" + fileName + ") record assignment failed.");
			listener.onError(922015, ErrorCode.getErrorMsg(922015, 2));
		} finally {
			// After an early return or an exception the recorder may still be running, so it is
			// stopped here before the executor ends the assignment.
			if (assignment.getRecorder().isRunning()) {
				assignment.getRecorder().stop();
			}
			executor.end(assignment, engine);
		}
	}
}
