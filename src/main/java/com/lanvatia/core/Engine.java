/*
 * Wraps a native engine pointer together with its online and running flags. A zero pointer means
 * invalid. destory releases the pointer through AIEngineProxy and zeroes it, so a second call only
 * clears running. setRunning and setOnline are package-private, so only this package changes them.
 */
package com.lanvatia.core;

import com.lanvatia.AIEngineProxy;

/**
 * 引擎句柄
 */
public class Engine {
	/**
	 * volatile so that a release on one thread is seen by isValid on others.
	 */
	private volatile long pointer;
	private final boolean json;
	private final boolean binary;
	private final CoreType[] coreTypes;
	private boolean online = true;
	private volatile boolean running;

	public Engine(long pointer, boolean json, boolean binary, CoreType[] coreTypes) {
		this.pointer = pointer;
		this.json = json;
		this.binary = binary;
		this.coreTypes = coreTypes;
	}

	public long getPointer() {
		return pointer;
	}

	public boolean isValid() {
		return pointer != 0;
	}

	public boolean isRunning() {
		return running;
	}

	void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isOnline() {
		return online;
	}

	void setOnline(boolean online) {
		this.online = online;
	}

	/** 释放引擎 */
	public void destory() {
		if (isValid()) {
			AIEngineProxy.aiengineDelete(this);
			pointer = 0;
		}
		running = false;
	}

	@Override
	public String toString() {
		return "Engine{" + pointer + (online ? ", cloud" : ", native") + (running ? ", running" : "") + "}";
	}
}
