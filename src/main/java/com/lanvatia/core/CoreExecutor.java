/*
 * Does the service's session work. It loads local resources, stops recording, replay and
 * synthesis, registers for a serial number over HTTP, resolves output file paths, and turns engine
 * messages into listener callbacks. deliver polls the assignment's queue, stops recording when the
 * time limit or VAD end is reached, and waits up to 20 s for a result after a stop. recordStop,
 * deliver and startSession share the stopSent and recording flags, so startSession must run before
 * each session. end marks the engine idle and lets the service take the next assignment.
 */
package com.lanvatia.core;

import android.content.Context;
import android.media.MediaPlayer;

import com.lanvatia.AIConfig;
import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.output.JsonMessage;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.policy.ChinesePostProcess;
import com.lanvatia.cube.policy.ScorePostProcess;
import com.lanvatia.cube.policy.SonantPostProcess;
import com.lanvatia.cube.util.FileHelper;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;
import com.lanvatia.media.IRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 服务的执行者：停止、回放、资源、序列号、设备号，以及评测消息的分发与后处理
 */
class CoreExecutor {
	/** 录音机出错时为true，此后引擎消息丢弃 */
	volatile boolean recording;

	int medStackIndex = 2;

	/** 合成音频缓冲 */
	ByteArrayOutputStream synthBuffer = new ByteArrayOutputStream();

	/** 停止后等待结果的时长 */
	static final long RESULT_TIMEOUT = 20000L;

	/**
	 * Set once a stop has been sent. It prevents a second engine stop and switches deliver into
	 * waiting for the result.
	 */
	private volatile boolean stopSent;

	volatile MediaPlayer player;

	volatile Assignment playing;

	AIConfig getConfig() {
		return AIConfig.getInstance();
	}

	void initRes(Context context, CoreCreateParam param) {
		// Only offline configurations load local resources, and they do so on a new thread; online
		// ones do nothing here.
		if (!param.isOnline()) {
			new Thread(new ResourceLoadTask(this, param)).start();
		}
	}

	/**
	 * Returns the resources whose file resDir/resName does not exist. A null input gives an empty
	 * list.
	 */
	List<NativeResource> missingNativeResources(List<NativeResource> resources) {
		List<NativeResource> missing = new ArrayList<>();
		if (resources != null) {
			for (NativeResource resource : resources) {
				if (!new File(resource.getResDir(), resource.getResName()).exists()) {
					missing.add(resource);
				}
			}
		}
		return missing;
	}

	/**
	 * Each resource is checked on its own, so a missing one is logged and the rest are still
	 * checked.
	 */
	void prepareNativeResources(List<NativeResource> resources) {
		for (NativeResource resource : resources) {
			try {
				getNativeEntity(resource, null);
			} catch (Exception e) {
				CubeLogger.warn(e, "native resource missing: " + resource);
			}
		}
	}

	/** 开始一次评测 */
	void startSession() {
		stopSent = false;
		recording = false;
	}

	/** 停止录音，让引擎给出结果 */
	int recordStop(Engine engine) {
		// Returns -1 when there is no running engine, 0 when a stop was already sent, and
		// otherwise the outcome of the stop.
		if (engine == null || !engine.isRunning()) {
			return -1;
		}
		// The check and the set happen under one lock, so concurrent callers send only one stop.
		synchronized (this) {
			if (stopSent) {
				return 0;
			}
			stopSent = true;
		}
		// Stops the shared recorder first, if there is one, then the engine. Any nonzero engine
		// result becomes -1.
		IRecorder recorder = CoreService.getInstance().recorder;
		if (recorder != null) {
			recorder.stop();
		}
		return AIEngineProxy.aiengineStop(engine) == 0 ? 0 : -1;
	}

	int replayStop() {
		// Reads the volatile fields once into locals, so the null checks and the calls use the
		// same pair.
		MediaPlayer mp = player;
		Assignment assignment = playing;
		if (mp == null || assignment == null) {
			return -1;
		}
		try {
			mp.stop();
		} catch (IllegalStateException e) {
			return -1;
		}
		assignment.finish2();
		return 0;
	}

	int synthStop(Engine engine) {
		if (engine == null || !engine.isRunning()) {
			return -1;
		}
		// Synthesis is cancelled rather than stopped, and the engine is marked idle immediately.
		AIEngineProxy.aiengineCancel(engine);
		engine.setRunning(false);
		return 0;
	}

	/** 资源目录下以题型命名的子目录即本地资源 */
	List<NativeResource> getNativeEntityList() throws Exception {
		List<NativeResource> list = new ArrayList<>();
		String dir = getConfig().getResDirectory();
		// A null resource directory throws instead of returning an empty list.
		if (dir == null) {
			throw new FileNotFoundException("resource directory not set");
		}
		// Only the first file listed in each type's subdirectory is used. listFiles gives no
		// defined order, so with several files per type the pick is arbitrary.
		for (CoreType type : CoreType.values()) {
			File[] files = new File(dir, type.getType()).listFiles();
			if (files != null && files.length > 0) {
				list.add(new NativeResource(type, files[0].getParent(), files[0].getName(), null, null));
			}
		}
		return list;
	}

	/** 没有资源服务可下载：只认已在本地的资源 */
	NativeResource getNativeEntity(NativeResource resource, OnNativeDownloadListener listener) throws Exception {
		File file = new File(resource.getResDir(), resource.getResName());
		if (!file.exists()) {
			throw new FileNotFoundException(file + " not exist");
		}
		// The listener is notified only when the file already exists; a missing file throws before
		// it is called.
		if (listener != null) {
			listener.onDownloaded(resource);
		}
		return resource;
	}

	/** 向激活服务注册序列号，被拒或不通时为null */
	String registerSerialNumber(Context context) {
		HttpURLConnection con = null;
		try {
			JSONObject body = new JSONObject();
			body.put("appKey", getConfig().getAppKey());
			body.put("secretKey", getConfig().getSecretKey());
			body.put("deviceId", CoreService.getInstance().getDeviceId(context));
			// Posts JSON with the app key, secret key and device id to the activation path on
			// CoreService.serverHost, with 10 s connect and read timeouts.
			con = (HttpURLConnection) new URL("http://" + CoreService.serverHost + "/activation").openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 counts as a refusal.
			if (con.getResponseCode() != 200) {
				CubeLogger.warn(null, "activation refused: " + con.getResponseCode());
				return null;
			}
			InputStream in = con.getInputStream();
			// The \A delimiter makes Scanner return the whole body as one token.
			String answer = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			in.close();
			// A response without serialNumber yields null, the same result as a failure.
			return new JSONObject(answer).optString("serialNumber", null);
		} catch (Exception e) {
			CubeLogger.warn(e, "activation failed");
			return null;
		} finally {
			// Runs on every path, including the early returns, so the connection is always
			// disconnected once opened.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	String getDeviceId(Context context) {
		// The native call fills a 64-byte buffer. trim also strips NUL padding, because it removes
		// chars up to U+0020, so an unfilled buffer gives null.
		byte[] buf = new byte[64];
		AIEngineProxy.aiengineGetDeviceId(buf, context);
		String id = new String(buf).trim();
		return id.isEmpty() ? null : id;
	}

	private static File dir(Context context, String path, String name) {
		// A configured path takes precedence; otherwise a named subfolder of the app files
		// directory is used. mkdirs runs on every lookup so the folder exists before a file is
		// written into it.
		File dir = path != null ? new File(path) : new File(FileHelper.getFilesDir(context), name);
		dir.mkdirs();
		return dir;
	}

	File resolveSynthesisFile(Context context, byte[] id, LaunchExtension extension) {
		// The id bytes are decoded and trimmed to form the file name, so a space-padded id "ab"
		// becomes ab.wav.
		return new File(dir(context, getConfig().getSyntheFilePath(), "synthe"), new String(id).trim() + ".wav");
	}

	File resolveRecordFile(Context context, String tokenId) {
		// The file name is tokenId followed by the configured audio suffix.
		return new File(dir(context, getConfig().getRecordFilePath(), "record"), tokenId + getConfig().getAudioSuffix());
	}

	/** 结果后处理：英文浊音修正、改善分、中文加汉字 */
	String postProcess(String result, CoreLaunchParam param) {
		CoreType type = param == null ? null : param.getCoreType();
		// A core type whose name starts with "cn." counts as Chinese. A null param or null type
		// counts as non-Chinese.
		boolean chinese = type != null && type.getType().startsWith("cn.");
		// The order is fixed: sonant revision (non-Chinese only, when score revision is enabled),
		// then scoring on a 100-point rank, then Chinese post-processing last.
		if (!chinese && getConfig().isReviseScore()) {
			result = new SonantPostProcess().process(result);
		}
		result = new ScorePostProcess().process(result, type, Rank.rank100, false);
		if (chinese) {
			result = new ChinesePostProcess().process(result);
		}
		return result;
	}

	/**
	 * 分发引擎消息直到结果：VAD/音量为类型2，结果为类型5；到时长或VAD结束时停止录音
	 */
	void deliver(Assignment assignment, Engine engine, CoreLaunchParam param, OnLaunchProcessListener listener,
			File recordFile, boolean stopped) throws InterruptedException {
		// Passing stopped=true marks the stop as already sent, so idle polls go straight to
		// waiting for the result.
		if (stopped) {
			stopSent = true;
		}
		long start = System.currentTimeMillis();
		long stoppedAt = 0;
		// The recording time limit; a value of 0 or less disables the auto-stop.
		long wait = assignment.getWaitMs();
		while (true) {
			// Polls every 100 ms, so the timeouts are checked even while the engine sends nothing.
			JsonMessage message = assignment.pollMessage(100, TimeUnit.MILLISECONDS);
			long now = System.currentTimeMillis();
			if (message == null) {
				// An idle poll cancels the engine and ends the loop if the recorder failed, the
				// assignment was already finished, or the engine pointer is zero.
				if (recording || assignment.isFinished() || !engine.isValid()) {
					AIEngineProxy.aiengineCancel(engine);
					return;
				}
				if (stopSent) {
					// The result timeout counts from the first idle poll after the stop, not from
					// the stop itself. For example, with a stop at t and the first idle poll at
					// t+0.1 s, the error fires at the first idle poll after t+20.1 s.
					stoppedAt = stoppedAt == 0 ? now : stoppedAt;
					if (now - stoppedAt > RESULT_TIMEOUT) {
						listener.onError(922016, ErrorCode.getErrorMsg(922016, 2));
						return;
					}
				} else if (wait > 0 && now - start > wait) {
					// Reaching the limit stops recording. Once the stop is sent, later idle polls
					// wait for the result instead.
					recordStop(engine);
				}
				continue;
			}
			JSONObject json;
			try {
				json = new JSONObject(message.getText());
			} catch (Exception e) {
				// Messages that are not valid JSON are skipped.
				continue;
			}
			// An errId field ends the loop; its error text is used as both the message and the
			// description.
			if (json.has("errId")) {
				int errId = json.optInt("errId");
				String error = json.optString("error");
				listener.onError(errId, new ErrorCode.ErrorMsg(errId, error, error));
				return;
			}
			// A result message is post-processed and delivered with the record file, which ends
			// the loop.
			if (json.has("result")) {
				listener.onAfterLaunch(0, new JsonResult(JsonResult.TYPE_RESULT, postProcess(message.getText(), param)),
						new RecordFile(recordFile));
				return;
			}
			// Anything else is forwarded as a VAD or volume message. A VAD end status stops
			// recording only when the launch param enables VAD.
			JsonResult result = new JsonResult(JsonResult.TYPE_VAD, message.getText());
			listener.onAfterLaunch(0, result, null);
			if (result.isVadStatus2() && param != null && param.isVadEnable()) {
				recordStop(engine);
			}
		}
	}

	/** 任务结束：引擎空闲，出队 */
	void end(Assignment assignment, Engine engine) {
		// Runs in this order: engine marked idle, assignment finished, then the service polls its
		// queue for the next assignment.
		if (engine != null) {
			engine.setRunning(false);
		}
		assignment.finish();
		CoreService.getInstance().pollAssignment();
	}
}
