/*
 * When file audio runs out, asks the executor to stop recording on the listener's engine.
 */
package com.lanvatia.core;

/**
 * 文件音频读完：停止评测，等引擎给出结果
 */
class RecordFileEndTask implements Runnable {
	final RecordEventListener listener;

	RecordFileEndTask(RecordEventListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.executor.recordStop(listener.engine);
	}
}
