/*
 * Holds one unit of work and the hand-off between engine callbacks and the thread that runs it.
 * offerMessage puts messages into a blocking queue and pollMessage takes them out, both with
 * timeouts; prepare swaps in a fresh queue. A one-shot latch marks completion: both finish methods
 * count it down, and isFinished and awaitFinish read it. Type, engine, params, date and wait time
 * are fixed at construction, while listeners, recorder and synthesis output are set later.
 */
package com.lanvatia.cube;

import com.lanvatia.core.Engine;
import com.lanvatia.core.OnLaunchProcessListener;
import com.lanvatia.core.OnSyntheProcessListener;
import com.lanvatia.cube.output.JsonMessage;
import com.lanvatia.cube.output.SyntheFile;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.media.IRecorder;
import com.lanvatia.media.OnReplayListener;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 一次任务（评测、重评、回放、合成）：引擎消息经此交给执行它的任务线程
 */
public class Assignment {
	private final AssignType type;
	private final Engine engine;
	private final CoreLaunchParam launchParam;
	private final Date date;
	private final long waitMs;
	private OnLaunchProcessListener onLaunchProcessListener;
	private OnReplayListener onReplayListener;
	private OnSyntheProcessListener onSyntheProcessListener;
	private IRecorder recorder;
	/**
	 * volatile so that a value set on one thread is seen by a loop on another that polls
	 * getSyntheFile, as SynthTask does.
	 */
	private volatile SyntheFile syntheFile;
	/**
	 * Not final because prepare replaces it, which drops messages left over from an earlier run.
	 */
	private LinkedBlockingQueue<JsonMessage> messages = new LinkedBlockingQueue<>();
	/**
	 * Has a count of one: the first finish or finish2 releases the waiters, and later calls change
	 * nothing.
	 */
	private final CountDownLatch finished = new CountDownLatch(1);

	public Assignment(AssignType type, Engine engine, CoreLaunchParam launchParam, Date date, long waitMs) {
		this.type = type;
		this.engine = engine;
		this.launchParam = launchParam;
		this.date = date;
		this.waitMs = waitMs;
	}

	public Assignment(AssignType type, Engine engine, CoreLaunchParam launchParam) {
		this(type, engine, launchParam, new Date(), 0L);
	}

	public Assignment(AssignType type, Date date, long waitMs) {
		this(type, null, null, date, waitMs);
	}

	public AssignType getType() {
		return type;
	}

	public long getWaitMs() {
		return waitMs;
	}

	public OnLaunchProcessListener getOnLaunchProcessListener() {
		return onLaunchProcessListener;
	}

	public void setOnLaunchProcessListener(OnLaunchProcessListener listener) {
		this.onLaunchProcessListener = listener;
	}

	public void setOnReplayListener(OnReplayListener listener) {
		this.onReplayListener = listener;
	}

	public void setOnSyntheProcessListener(OnSyntheProcessListener listener) {
		this.onSyntheProcessListener = listener;
	}

	public IRecorder getRecorder() {
		return recorder;
	}

	public void setRecorder(IRecorder recorder) {
		this.recorder = recorder;
	}

	public SyntheFile getSyntheFile() {
		return syntheFile;
	}

	public void setSyntheFile(SyntheFile syntheFile) {
		this.syntheFile = syntheFile;
	}

	/** 开始前清空消息 */
	public void prepare() {
		messages = new LinkedBlockingQueue<>();
	}

	public boolean offerMessage(JsonMessage message, long timeout, TimeUnit unit) {
		try {
			// The default LinkedBlockingQueue has capacity Integer.MAX_VALUE, so false mostly
			// means the wait was interrupted. The interrupt is absorbed here.
			return messages.offer(message, timeout, unit);
		} catch (InterruptedException e) {
			return false;
		}
	}

	public JsonMessage pollMessage(long timeout, TimeUnit unit) throws InterruptedException {
		// Returns null when nothing arrives within the timeout.
		return messages.poll(timeout, unit);
	}

	/** 任务结束（评测、合成） */
	public void finish() {
		finished.countDown();
	}

	/** 回放结束 */
	public void finish2() {
		finished.countDown();
	}

	public boolean isFinished() {
		// True once either finish method has run.
		return finished.getCount() == 0;
	}

	public boolean awaitFinish(long timeout, TimeUnit unit) throws InterruptedException {
		return finished.await(timeout, unit);
	}

	@Override
	public String toString() {
		return "Assignment{" + type + ", " + date.getTime() + ", wait " + waitMs + "ms, engine " + engine + "}";
	}
}
