/*
 * Static facade over the shared AIEngine object. Each call unwraps an Engine wrapper to its native
 * pointer and forwards it to the matching aiengine_* method. aiengineNew gets a pointer from the
 * engine and wraps it in a new Engine together with the message flags and core types.
 * aiengineDelete stops an engine that is still running before it deletes it. Return values are the
 * engine's own status codes, passed back unchanged.
 */
package com.lanvatia;

import android.content.Context;

import com.lanvatia.core.CoreType;
import com.lanvatia.core.Engine;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class AIEngineProxy {
	/**
	 * Captured once when the class loads; every static method below goes through this object.
	 */
	private static AIEngine instance = AIEngine.getInstance();

	/**
	 * These values are compared against the type argument of engine callbacks;
	 * SyntheMessageCallback treats type 2 as binary audio.
	 */
	public static int AIENGINE_MESSAGE_TYPE_JSON  = 1;
	public static int AIENGINE_MESSAGE_TYPE_BIN   = 2;

	public static int AIENGINE_OPT_GET_VERSION = 1;
	public static int AIENGINE_OPT_GET_MODULES = 2;
	public static int AIENGINE_OPT_GET_TRAFFIC = 3;
	public static int AIENGINE_OPT_SET_WIFI_STATUS = 4;

	// engine
	public static Engine aiengineNew(String cfg, Context context, boolean json, boolean binary, CoreType[] coreTypes) {
		long ptr = instance.aiengine_new(cfg, context);
		return new Engine(ptr, json, binary, coreTypes);
	}

	public static int aiengineDelete(Engine engine) {
		// A null engine returns 0 without calling the native layer.
		if (engine == null) return 0;
		// A running engine is stopped first, so deletion never runs while it is still active.
		if (engine.isRunning()) {
			instance.aiengine_stop(engine.getPointer());
		}
		return instance.aiengine_delete(engine.getPointer());
	}

	// core
	public static int aiengineStart(Engine engine, String cfg,
			byte[] param, AIEngine.aiengine_callback callback, Object usrdata) {
		return instance.aiengine_start(engine.getPointer(), cfg, param, callback, usrdata);
	}

	public static int aiengineFeed(Engine engine, byte[] data, int size) {
		return instance.aiengine_feed(engine.getPointer(), data, size);
	}

	public static int aiengineStop(Engine engine) {
		return instance.aiengine_stop(engine.getPointer());
	}

    public static int aiengineRedo(Engine engine, byte[] param, AIEngine.aiengine_callback callback, Object usrdata) {
    	return instance.aiengine_redo(engine.getPointer(), param, callback, usrdata);
    }

	public static int aiengineCancel(Engine engine) {
		return instance.aiengine_cancel(engine.getPointer());
	}

	// opt
	public static int aiengineOpt(Engine engine, int opt, byte[] data, int size) {
		// Only the traffic and wifi-status options are sent with the engine pointer, and only for
		// a non-null, valid engine. Every other option, such as version (1) or modules (2), is
		// sent with pointer 0, even when a valid engine is passed.
		if ((AIENGINE_OPT_GET_TRAFFIC == opt || AIENGINE_OPT_SET_WIFI_STATUS == opt) &&
			engine != null && engine.isValid()) {
			return instance.aiengine_opt(engine.getPointer(), opt, data, size);
		}
		return instance.aiengine_opt(0, opt, data, size);
	}

	public static int aiengineGetDeviceId(byte[] data, Object usrdata) {
		return instance.aiengine_get_device_id(data, usrdata);
	}

    // sdk.log
    public static int aiengineLog(Engine engine, String data) {
        // Unlike aiengineDelete this method has no null check, so a null engine throws
        // NullPointerException at getPointer.
        return instance.aiengine_log(engine.getPointer(), data);
    }

    public static int test() {
    	return instance.test();
    }

    @Override
	protected final Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	private final void writeObject(ObjectOutputStream out) throws NotSerializableException {
		throw new NotSerializableException("This object cannot be serialized");
	}

	private final void readObject(ObjectInputStream in) throws NotSerializableException {
		throw new NotSerializableException("This object cannot be deserialized");
	}
}
