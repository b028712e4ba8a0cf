/*
 * Drives recording, scoring, replay and speech synthesis from one process-wide instance. initCore
 * checks parameters and permissions, reads the network state and starts the log, device-id and
 * network-listener work, then loads the engine on the background pool. Every start method
 * (recordStart, recordRedo, replayStart, synthStart) builds an Assignment and offers it to a queue
 * that holds only one entry. Only when that offer succeeds is a task submitted to the cached
 * thread pool; a second start fails while one assignment is still queued. Serial number, device
 * id, config and network state are cached in fields and shared by all callers through getInstance.
 */
package com.lanvatia.core;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.AIEngineProxy;
import com.lanvatia.cube.AssignType;
import com.lanvatia.cube.Assignment;
import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.android.NetworkReceiver;
import com.lanvatia.cube.crash.ActivationException;
import com.lanvatia.cube.crash.IllegalParameterException;
import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.param.LaunchExtension;
import com.lanvatia.cube.util.FileHelper;
import com.lanvatia.cube.util.StringUtil;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lanvatia.cube.util.logger.CubeLogger;
import com.lanvatia.media.AIRecorder;
import com.lanvatia.media.FileRecorder;
import com.lanvatia.media.IRecorder;
import com.lanvatia.media.OnRecordStateListener;
import com.lanvatia.media.OnReplayListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * driver for score service
 *
 */
public final class CoreService {

	/**
	 * Tag for android.util.Log output; the CubeLogger calls in this class pass null as their first
	 * argument and build their own caller prefix instead.
	 */
	private static final String TAG = "CoreService";

	private static final int SUCCESS = 0;

	/** 服务地址（日志配置、日志上传、激活），可改指别处 **/
	public static String serverHost = "203.0.113.10";

	/** 汉字转拼音服务 **/
	public static String pinyinServerUrl = "https://api.speech-cloud.example/v2/cnword2pinyin";

	// stack frame index of the caller of the current method
	int medStackIndex = 2;

	/** history assign data */
	private Object lastCnWord;

	/**
	 * Launch parameters that recordRedo reuses to build its redo assignment; only set from outside
	 * through setLastLaunchParam.
	 */
	private CoreLaunchParam lastLaunchParam;

	/**
	 * recordRedo returns at once, with no callback, while this is null, so it must be set before a
	 * redo can run.
	 */
	private byte[] lastTokenId;

	/** application context **/
	Application application;

	private Context appContext;

	/**
	 * Filled lazily by getConfig from AIConfig.getInstance; read through getConfig elsewhere so it
	 * is never used before that first fill.
	 */
	private AIConfig mConfig;

	/**
	 * Created by registerReceiver and unregistered from the application in finalize.
	 */
	private NetworkReceiver networkReceiver;

	// 切换网络监听用
	private NetworkReceiver.NetState netState;

	/**
	 * Set after the first successful registration so repeated initCore calls register the network
	 * receiver at most once per instance.
	 */
	private boolean receiverRegistered;

	/** 设备唯一标识缓存 **/
	private String deviceIdCache;

	/** 设备序列号 **/
	private volatile String serialNumber;

	/** 序列号接力传球队列 **/
	private LinkedBlockingQueue<String> serialQueue;

	/** background thread pool **/
	private ExecutorService executor = Executors.newCachedThreadPool();

	/** 默认回放录音文件 **/
	File defaultRecordFile;

	/** assignment record queue **/
	LinkedBlockingQueue<Assignment> assignmentQueue = new LinkedBlockingQueue<Assignment>(1);

	/**
	 * Copied into whichever recorder recordStart picks, so a change made here takes effect at the
	 * next recordStart, not on a recording already running.
	 */
	private boolean synchronizedStop;

	// 录音机
	IRecorder recorder;

	/**
	 * Recorder used for live recording; recordStart stores it in the shared recorder field when no
	 * file audio source is given.
	 */
	private AIRecorder aiRecorder = new AIRecorder();

	/**
	 * Recorder used when the LaunchExtension supplies an audio source; the same instance is reused
	 * for every such assignment.
	 */
	private FileRecorder fileRecorder = new FileRecorder();

	/**
	 * Delegate that does the actual work for resource loading, stop calls, native resource lists,
	 * serial registration and device id lookup.
	 */
	CoreExecutor coreDelegate = new CoreExecutor();

	// --------------------------------- interface start

	/** 获取当前网络状态 **/
	public NetworkReceiver.NetState getNetState() {
		// The state is computed lazily here only while no value has been stored by initNet or
		// setNetState; once stored it is returned as is.
		if(netState == null) {
			if(this.application == null) {
				return NetworkReceiver.NetState.UNKNOWN;
			} else {
				// Reads the active network from the system; with no active network UNKNOWN is
				// returned without caching it, so the next call checks again.
				ConnectivityManager connectivityManager = (ConnectivityManager) this.application.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if(info == null) {
					return NetworkReceiver.NetState.UNKNOWN;
				} else {
					// Only Wi-Fi and mobile types are cached; for any other type netState stays
					// null and that null is what the final return hands back.
					if(info.getType() == ConnectivityManager.TYPE_WIFI) {
						netState = NetworkReceiver.NetState.WIFI;
						return netState;
					} else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
						netState = NetworkReceiver.NetState.MOBILE;
						return netState;
					}
				}
			}
		}
		return netState;
	}
	/**
	 * Package-private entry used by initNet and the network change handling to overwrite the
	 * cached state.
	 */
	final void setNetState (NetworkReceiver.NetState state) {
		netState = state;
	}

	// ********************************* 系统配置信息 start
	public AIConfig getConfig() {
		// Lazy fetch of the shared AIConfig; not synchronized, but two racing calls both get the
		// same AIConfig.getInstance result.
		if (mConfig == null) {
			mConfig = AIConfig.getInstance();
		}
		return mConfig;
	}

	public IRecorder getRecorder() {
		return recorder;
	}

	public void setRecorder(IRecorder recorder) {
		this.recorder = recorder;
	}

	/**
	 * 获取本类的单例
	 * 
	 * @return
	 */
	public static CoreService getInstance() {
		// The instance is created when SingletonHolder is first loaded, which happens on the first
		// call here; class initialization makes that creation happen once even under concurrent
		// calls.
		return SingletonHolder.instance;
	}

	/**
	 * 内部类实现单例
	 */
	private static class SingletonHolder {
		/**
		 * Holding the instance in a nested class delays construction until getInstance runs,
		 * rather than when CoreService itself loads.
		 */
		private static CoreService instance = new CoreService();
	}

	/**
	 * 私有构造方法，保证单例
	 */
	private CoreService() {}

	public boolean isSynchronizedStop() {
		return synchronizedStop;
	}

	/**
	 * Read only by recordStart, which passes the value to the recorder it selects.
	 */
	public void setSynchronizedStop(boolean synchronizedStop) {
		this.synchronizedStop = synchronizedStop;
	}

	/**
	 * 设置是否测改善分
	 **/
	public void setImproveScore(boolean bool) {
		// Stored on the shared AIConfig, so it affects every assignment started afterwards.
		getConfig().setImproveScore(bool);
	}
	
	public void setOnRecordStateListener(OnRecordStateListener listener) {
		// Does nothing while no recorder has been chosen; recordStart picks one and calls this
		// again with its own listener.
		if (recorder == null) {
			return;
		}
		recorder.setOnRecordStateListener(listener);
	}

	// *******************************// 历史信息 start

	/** 录音机历史保存信息 **/
	public Object getLastCnWord() {
		return lastCnWord;
	}

	public void setLastCnWord(Object lastCnWord) {
		this.lastCnWord = lastCnWord;
	}

	/** 录音机历史保存信息，recordRedo使用历史 **/
	public byte[] getLastTokenId() {
		return lastTokenId;
	}

	public void setLastTokenId(byte[] lastTokenId) {
		this.lastTokenId = lastTokenId;
	}

	/** 录音机历史保存信息，recordRedo使用历史 **/
	public CoreLaunchParam getLastLaunchParam() {
		return lastLaunchParam;
	}

	public void setLastLaunchParam(CoreLaunchParam lastLaunchParam) {
		this.lastLaunchParam = lastLaunchParam;
	}

	/**
	 * 服务使用
	 * 
	 * @param assignment
	 * @return
	 */
	private boolean offerAssignment(Assignment assignment) {
		// Stack index 2 skips getStackTrace and this method, so the log names the method that
		// called offerAssignment, for example recordStart.
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();

		StringBuilder sb = new StringBuilder();
		CubeLogger.debug(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(assignment).append(" offered.").toString());
		// The queue holds one assignment, so offer returns false immediately when another
		// assignment is still queued; the caller then reports error 900000.
		return assignmentQueue.offer(assignment);
	}

	/**
	 * 服务使用
	 */
	final void pollAssignment() {
		// poll returns null when the queue is empty, and that null is then logged as the polled
		// value.
		Assignment assignment = assignmentQueue.poll();
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();

		StringBuilder sb = new StringBuilder();
		CubeLogger.debug(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(assignment).append(" polled.").toString());
	}

	/**
	 * 提供给UI线程的查询方法
	 * 
	 * @return
	 */
	public Assignment peekAssignment() {
		// Non-blocking look at the queued assignment; returns null when idle, so callers can test
		// whether a job is in progress.
		return assignmentQueue.peek();
	}

	private void initNet(Context context) {
		// Unlike getNetState, this stores the result; a network that is neither Wi-Fi nor mobile
		// leaves the previous state untouched, and no active network stores UNKNOWN.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				setNetState(NetworkReceiver.NetState.WIFI);
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				setNetState(NetworkReceiver.NetState.MOBILE);
			}
		} else {
			setNetState(NetworkReceiver.NetState.UNKNOWN);
		}
	}

	private void initSDK(Context context, boolean needSerialNumber) {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// The application context is kept for receivers, config and log paths, so they do not hold
		// on to an Activity passed as context.
		application = (Application) context.getApplicationContext();
		this.appContext = context;
		// 设置日志文件路径
		LogSettings.logFilePath = FileHelper.getLogFile(application).getAbsolutePath();
		// Device id work runs on its own thread; needSerialNumber is true for offline engines, as
		// initCore passes the negation of param.isOnline.
		new Thread(new DeviceIdTask(this, needSerialNumber)).start();
		// 加载日志等级配置
		new LogConfigLoader().start();
		// Registered on the application context, guarded by receiverRegistered so repeated
		// initialization does not add a second receiver.
		registerReceiver(context);
		// Runs alongside the config loader with no ordering between them, so the cleanup sees
		// whatever LogSettings.enabled holds when it reaches a day folder.
		new LogCleanupThread().start();
	}

	/**
	 * 资源初始化
	 * 
	 * @param context
	 * @param param
	 */
	private void initRes(Context context, CoreCreateParam param) {
		// Resource setup is delegated entirely to CoreExecutor, using the same param initCore
		// later hands to CoreLoadTask.
		coreDelegate.initRes(context, param);
	}

	private void checkPermission(Context context, CoreCreateParam param) {
		// Runtime permissions exist only from API 23; below it nothing is requested here.
		if (Build.VERSION.SDK_INT >= 23) {
			if (param.isOnline()) {
				// 请求录音权限
				if ((PackageManager.PERMISSION_DENIED == context
						.checkSelfPermission(Manifest.permission.RECORD_AUDIO)) && (context instanceof Activity)) {
					((Activity) context).requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 0);
				}
			} else {
				// 请求录音和电话状态权限
				List<String> permission = new ArrayList<String>();
				// Offline engines need both microphone and phone-state access; only the ones still
				// denied are collected, so an empty list means nothing to ask.
				if (PackageManager.PERMISSION_DENIED == context
						.checkSelfPermission(Manifest.permission.RECORD_AUDIO)) {
					permission.add(Manifest.permission.RECORD_AUDIO);
				}
				if (PackageManager.PERMISSION_DENIED == context
						.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
					permission.add(Manifest.permission.READ_PHONE_STATE);
				}
				// Requests are only possible from an Activity and are answered asynchronously, so
				// initialization continues without waiting for the user's choice; request code 1
				// separates this from the online request code 0.
				if (!permission.isEmpty() && (context instanceof Activity)) {
					((Activity) context).requestPermissions(permission.toArray(new String[permission.size()]), 1);
				}
			}
		}
	}

	public void initCore(final Context context, final CoreCreateParam param,
			final OnCreateProcessListener coreInitCallback) {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		final String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		final String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		final String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// ！断言：验证参数
		assertEmptyParameters(context, ErrorCode.getErrorMsg(912010, 2));
		// Each check throws IllegalParameterException before any setup runs, so a null param or
		// callback leaves the service untouched.
		assertEmptyParameters(param, ErrorCode.getErrorMsg(912011, 2));
		assertEmptyParameters(coreInitCallback, ErrorCode.getErrorMsg(912012, 2));

		// 1 权限检查
		checkPermission(context, param);
		// 2 初始化网络
		initNet(context);
		// 3 加载系统配置
		initSDK(context, !param.isOnline());
		// 4 加载资源
		initRes(context, param);

		// Index 2 still points at the caller of initCore, so this line number is the caller's, the
		// same as the first log line.
		int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		StringBuilder sb1 = new StringBuilder();
		CubeLogger.debug(null,
				sb1.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
						.append(curLine).append(")").append(" ").append("load engine task submitted.").toString());

		// Engine loading runs on the pool, and the result reaches the caller through
		// coreInitCallback, so initCore returns before the engine is ready.
		executor.submit(new CoreLoadTask(this, context, param, coreInitCallback, className, methodName, fileName));
	}

	/**
	 * 开启录音
	 * 
	 * @param context
	 *            the context
	 * @param engine
	 *            the engine
	 * @param coreLaunch
	 *            the core launch
	 * @param recordStartCallback
	 *            the record start callback
	 */
	public void recordStart(Context context, Engine engine, CoreLaunchParam coreLaunch,
			OnLaunchProcessListener recordStartCallback) {
		// Overloads fill in duration 0, meaning estimate from the reference text, and null
		// listener or extension where the caller gave none.
		recordStart(context, engine, 0L, coreLaunch, recordStartCallback, null, null);
	}

	public void recordStart(Context context, Engine engine, CoreLaunchParam coreLaunch,
			OnLaunchProcessListener recordStartCallback, LaunchExtension extension) {
		recordStart(context, engine, 0L, coreLaunch, recordStartCallback, null, extension);
	}

	/**
	 * 开启录音
	 * 
	 * @param context
	 *            the context
	 * @param engine
	 *            the engine
	 * @param coreLaunch
	 *            the core launch
	 * @param recordStartCallback
	 *            录音过程回调接口
	 * @param recordStateListener
	 *            录音VAD, 录音数据量等状态回调
	 */
	public void recordStart(Context context, Engine engine, CoreLaunchParam coreLaunch,
			OnLaunchProcessListener recordStartCallback, OnRecordStateListener recordStateListener) {
		// With recordStateListener given but duration 0, the wait time is estimated from the
		// reference text in the full overload.
		recordStart(context, engine, 0L, coreLaunch, recordStartCallback, recordStateListener, null);
	}

	/**
	 * 开启录音
	 * 
	 * @param context
	 * @param engine
	 * @param recordTotalTime
	 *            录制总时长（ms）
	 * @param coreLaunch
	 * @param recordStartCallback
	 */
	public void recordStart(Context context, Engine engine, long recordTotalTime, CoreLaunchParam coreLaunch,
			OnLaunchProcessListener recordStartCallback) {
		// A non-zero recordTotalTime is used as the wait time directly instead of the text-based
		// estimate.
		recordStart(context, engine, recordTotalTime, coreLaunch, recordStartCallback, null, null);
	}

	public void recordStart(Context context, Engine engine, long recordTotalTime, CoreLaunchParam coreLaunch,
			OnLaunchProcessListener recordStartCallback, LaunchExtension extension) {
		recordStart(context, engine, recordTotalTime, coreLaunch, recordStartCallback, null, extension);
	}

	/**
	 * 开启录音
	 * 
	 * @param context
	 *            the context
	 * @param engine
	 *            the engine
	 * @param recordTotalTime
	 *            录制总时长（ms）
	 * @param coreLaunch
	 *            the core launch
	 * @param recordStartCallback
	 *            录音过程回调接口
	 * @param recordStateListener
	 *            录音VAD, 录音数据量等状态回调
	 */
	public void recordStart(Context context, Engine engine, long recordTotalTime, CoreLaunchParam coreLaunch,
			OnLaunchProcessListener recordStartCallback, OnRecordStateListener recordStateListener) {
		// When called through an overload, the caller logged via stack index 2 is that overload,
		// not the application code above it.
		recordStart(context, engine, recordTotalTime, coreLaunch, recordStartCallback, recordStateListener, null);
	}

	/**
	 * 开始录制
	 * @param context
	 * @param engine
	 * @param duration 录制总时长（ms），0时按参考文本估算
	 * @param coreLaunch
	 * @param recordStartCallback
	 * @param recordStateListener 录音VAD, 录音数据量等状态回调
	 * @param extension 文件录音拓展，当录音来自文件时用
	 */
	public void recordStart(
			final Context context,
			final Engine engine,
			final long duration,
			final CoreLaunchParam coreLaunch,
			final OnLaunchProcessListener recordStartCallback,
			final OnRecordStateListener recordStateListener,
			final LaunchExtension extension) {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		final String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		final String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		final String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// Parameter checks come before the serial wait and engine check, so a null engine throws
		// instead of reaching engine.isValid.
		assertEmptyParameters(context, ErrorCode.getErrorMsg(922010, 2));
		assertEmptyParameters(engine, ErrorCode.getErrorMsg(922011, 2));
		assertEmptyParameters(coreLaunch, ErrorCode.getErrorMsg(922012, 2));
		assertEmptyParameters(recordStartCallback, ErrorCode.getErrorMsg(922013, 2));

		// ----------- 开启录音
		// 离线引擎等待序列号
		if (!engine.isOnline() && (getSerialNumber(context) == null) && serialQueue != null) {
			// For offline engines with no serial yet, this waits up to 15 seconds for
			// getSerialNumber on another thread to offer a value into serialQueue; an empty string
			// offered there also ends the wait.
			try {
				serialQueue.poll(15L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// An invalid engine is reported through onError 922014 and no assignment is created, so
		// the queue stays free.
		if (!engine.isValid()){
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.debug(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append(" ")
					.append("engine invalid, record cannot start.").toString());
			recordStartCallback.onError(922014, ErrorCode.getErrorMsg(922014, 2));
			return;
		}

		long wait_dur;
		// File-sourced audio has no known length, so the wait is unbounded and onBeforeLaunch is
		// not called for it.
		if (extension != null && extension.getAudioSource() != null) {
			recorder = fileRecorder;
			wait_dur = Long.MAX_VALUE;
		} else {
			String refText = coreLaunch.getRefText();
			/**
			 * 录制等待时间回调
			 */
			if (duration == 0L) {
				// Duration 0 estimates 2000 ms plus 600 ms per word; if StringUtil.countWords
				// returns 5, the wait is 2000 + 600 * 5 = 5000 ms. A null reference text gives an
				// unbounded wait.
				wait_dur = refText == null ? Long.MAX_VALUE : 2000L + 600L * (long) StringUtil.countWords(refText);
			} else {
				wait_dur = duration;
			}
			// The caller learns the expected recording time before the assignment is queued, even
			// if the offer later fails.
			recordStartCallback.onBeforeLaunch(wait_dur);
			if (getConfig().isAndroidDebug()) {
				Log.d(TAG, "record duration callback " + wait_dur + "ms");
			}
			// The shared recorder field is replaced on every start, so getRecorder and later
			// listener calls act on the recorder of the most recent start.
			recorder = aiRecorder;
		}
		// Applied after the recorder is chosen so the listener lands on the recorder this
		// assignment will use; a null listener is passed through as given.
		setOnRecordStateListener(recordStateListener);

		// The creation date and wait time travel with the assignment for use by the task that runs
		// it.
		final Assignment assignment = new Assignment(AssignType.score,
				engine,
				coreLaunch,
				new Date(),
				wait_dur);
		assignment.setOnLaunchProcessListener(recordStartCallback);
		// synchronizedStop is copied at start, so later changes do not reach an assignment already
		// built.
		recorder.setSynchronizedStop(synchronizedStop);
		assignment.setRecorder(recorder);

		Log.d(TAG, "create assignment " + assignment);
		// 任务入队
		if (offerAssignment(assignment)) {
			// prepare runs only after the offer succeeds, so a rejected assignment is never
			// prepared, only finished.
			if (AIConfig.getInstance().isAndroidDebug()) {
				Log.d(TAG, "submit score assignment " + assignment);
			}
			// 初始化assign
			assignment.prepare();
			
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.debug(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")")
					.append("record assignment task submitted, assignment is ").append(assignment).toString());
			// RecordTask gets the caller names captured at entry so its own logs point back to the
			// public call site.
			executor.submit(new RecordTask(this, assignment, engine, className, methodName, fileName, context, coreLaunch,
					recordStartCallback, extension));
		} else {
			if (AIConfig.getInstance().isAndroidDebug()) {
				Log.e(TAG, "record assignment offer failed! assignment in " + assignmentQueue.peek() + " engine "
						+ engine.isRunning() + " recorder " + recorder.isRunning());
			}
			
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.warn(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append(" ")
					.append("assignment offer failed, record cannot start.").toString());
			// Offer failure means another assignment is still queued; the caller gets 900000 and
			// the unused assignment is finished right away.
			recordStartCallback.onError(900000, ErrorCode.getErrorMsg(900000, 2));
			assignment.finish();
		}
	}

	/**
	 * 基于上次录音重新评测
	 * 
	 * @param context
	 * @param engine
	 * @param recordRedoCallback
	 */
	public void recordRedo(Context context, Engine engine, OnLaunchProcessListener recordRedoCallback) {
		// redo必须基于某次录音
		if (getLastTokenId() == null) {
			// No parameter checks run here, and a missing token returns silently, without calling
			// recordRedoCallback.
			return;
		}
		// Unlike recordStart, the redo assignment has no date or wait time and reuses the last
		// launch parameters instead of new ones.
		final Assignment assignment = new Assignment(AssignType.redo, engine, getLastLaunchParam());
		assignment.setOnLaunchProcessListener(recordRedoCallback);

		if (offerAssignment(assignment)) {
			if (AIConfig.getInstance().isAndroidDebug()) {
				Log.d(TAG, "submit redo assignment " + assignment);
			}
			// The engine is passed twice, once as the engine and once in the position after
			// context.
			executor.submit(new RedoTask(this, assignment, engine, context, engine, recordRedoCallback));
		} else {
			if (AIConfig.getInstance().isAndroidDebug()) {
				Log.e(TAG, "redo assignment offer failed! assignment in " + assignmentQueue.peek() + " engine "
						+ engine.isRunning() + " recorder " + recorder.isRunning());
			}
			// No error callback is made when the redo offer fails; the assignment is only
			// finished.
			assignment.finish();
		}

	}

	/**
	 * 终止录音
	 * 
	 * @param engine
	 *            the engine
	 * @return the int
	 */
	public int recordStop(Engine engine) {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// The delegate's return value is passed straight back; -1 is the value logged here as a
		// failed stop.
		int outcome = coreDelegate.recordStop(engine);
		if (-1 == outcome) {
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.warn(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append(" ")
					.append("record stop failed, engine is ").append(engine).toString());
			Log.e(TAG, "record stop failed");
		}
		return outcome;
	}

	/**
	 * 开启音频播放
	 * 
	 * @param context
	 *            the context
	 * @param replayCallback
	 *            the replay callback
	 */
	public void replayStart(Context context, OnReplayListener replayCallback) {
		// Uses defaultRecordFile; while that field is null the call ends in the null check of the
		// file overload and throws IllegalParameterException.
		replayStart(context, defaultRecordFile, replayCallback);
	}

	/**
	 * 开启音频播放
	 * 
	 * @param context
	 * @param tokenId
	 * @param replayCallback
	 */
	public void replayStart(Context context, String tokenId, OnReplayListener replayCallback) {

		// An empty or null token returns silently without calling replayCallback.
		if (tokenId == null || "".equals(tokenId)) {
			return;
		}

		String recordFilePath = getConfig().getRecordFilePath();
		// The file name is the token plus the configured audio suffix; with suffix .wav, token abc
		// gives abc.wav.
		String recordFileName = tokenId + getConfig().getAudioSuffix();
		if (recordFilePath == null) {
			recordFilePath = FileHelper.getFilesDir(context) + java.io.File.separator
					+ "record";
		}
		if (recordFilePath == null || "".equals(recordFilePath)) {
			return;
		}
		// A missing directory also returns silently; only a missing file inside an existing
		// directory is reported through onError 940013.
		File parent = new File(recordFilePath);
		if (!parent.exists()) {
			return;
		}
		// Hands off to the File overload, which does the parameter checks and queueing.
		replayStart(context, new File(parent, recordFileName), replayCallback);
	}

	/**
	 * 开启音频播放
	 * 
	 * @param context
	 * @param replayFile
	 * @param replayCallback
	 */
	public void replayStart(Context context, File replayFile, OnReplayListener replayCallback) {
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// A null context, file or callback throws before the file check, so onError is only used
		// for a file that does not exist.
		assertEmptyParameters(context, ErrorCode.getErrorMsg(940010, 2));
		assertEmptyParameters(replayFile, ErrorCode.getErrorMsg(940011, 2));
		assertEmptyParameters(replayCallback, ErrorCode.getErrorMsg(940012, 2));

		if (!replayFile.exists()) {
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.warn(null,
					sb1.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
							.append(curLine).append(")").append(" ")
							.append("replay assignment audio file not exist! replay cannot start.").toString());
			replayCallback.onError(940013, ErrorCode.getErrorMsg(940013, 2));
			return;
		}

		// Replay assignments carry no engine and an unbounded wait time.
		final Assignment assignment = new Assignment(AssignType.play, new Date(), Long.MAX_VALUE);
		assignment.setOnReplayListener(replayCallback);
		if (AIConfig.getInstance().isAndroidDebug()) {
			Log.d(TAG, "create replay assignment " + assignment);
		}
		if (offerAssignment(assignment)) {
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.debug(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append(" ").append("replay assignment task submitted.")
					.toString());
			// ReplayTask plays the file and reports through replayCallback; the assignment sits in
			// the queue meanwhile, blocking other starts.
			executor.submit(new ReplayTask(this, assignment, className, methodName, fileName, context, replayFile,
					replayCallback));
		} else {
			if (AIConfig.getInstance().isAndroidDebug()) {
				Log.e(TAG, "replay assignment offer failed! assignment in " + assignmentQueue.peek());
			}
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.error(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append(" ")
					.append("replay assignment offer failed, replay cannot start.").toString());
			replayCallback.onError(900000, ErrorCode.getErrorMsg(900000, 2));
			// Replay failure cleans up with finish2, while the record, redo and synth failure
			// paths call finish.
			assignment.finish2();
		}

	}

	/**
	 * 终止播放
	 * 
	 * @return the int
	 */
	public int replayStop() {
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// As with recordStop, -1 from the delegate is logged as a failed stop and then returned
		// unchanged.
		int outcome = coreDelegate.replayStop();
		if (-1 == outcome) {
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.warn(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append(" ").append("replay stop failed.").toString());

		}
		return outcome;
	}

	public void synthStart(Context context, Engine engine, CoreLaunchParam synthParams,
			OnSyntheProcessListener synthCallback) {
		// The short form passes -1 as the duration into the synth assignment.
		synthStart(context, engine, -1L, synthParams, synthCallback);
	}

	public void synthStart(
			final Context context,
			final Engine engine,
			final long duration,
			final CoreLaunchParam synthParams,
			final OnSyntheProcessListener synthCallback) {
		synthStart(context, engine, duration, synthParams, synthCallback, null);
	}
	/**
	 * 开启合成
	 * @param context
	 * @param engine
	 * @param duration
	 * @param synthParams
	 * @param synthCallback
	 * @param extension
	 */
	public void synthStart(
			final Context context,
			final Engine engine,
			final long duration,
			final CoreLaunchParam synthParams,
			final OnSyntheProcessListener synthCallback,
			final LaunchExtension extension) {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		final String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		final String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		final String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		assertEmptyParameters(context, ErrorCode.getErrorMsg(932010, 2));
		assertEmptyParameters(engine, ErrorCode.getErrorMsg(932011, 2));
		assertEmptyParameters(synthParams, ErrorCode.getErrorMsg(932012, 2));
		assertEmptyParameters(synthCallback, ErrorCode.getErrorMsg(932013, 2));

		if (!engine.isValid()){
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.error(null, sb1.append(className).append(".").append(methodName).append("(").append(fileName)
					.append(":").append(curLine).append(")").append("  ").append("engine invalid, syn cannot start.")
					.toString());
			synthCallback.onError(932014, ErrorCode.getErrorMsg(932014, 2));
			return;
		}

		// ----------- 开启合成
		final Assignment assignment = new Assignment(AssignType.syn, engine, synthParams, new Date(), duration);
		// The listener is set before queueing so every later callback, including the failure path
		// below, has a target.
		assignment.setOnSyntheProcessListener(synthCallback);
		Log.d(TAG, "create synth assignment " + assignment);
		// 任务入队
		if (offerAssignment(assignment)) {
			if (AIConfig.getInstance().isAndroidDebug()) {
				Log.d(TAG, "submit syn assignment " + assignment);
			}
			// Prepared only after a successful offer, matching the record path.
			assignment.prepare();
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.debug(null,
					sb1.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
							.append(curLine).append(")").append("  ").append("syn assignment task submitted.")
							.toString());

			// SynthTask receives the engine, parameters and optional extension; results come back
			// through synthCallback.
			executor.submit(new SynthTask(this, assignment, className, methodName, fileName, context, engine, synthParams, synthCallback,
					extension));
		} else {
			Log.e(TAG, "synth assignment offer failed");
			int curLine = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			StringBuilder sb1 = new StringBuilder();
			CubeLogger.error(null,
					sb1.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
							.append(curLine).append(")").append("  ")
							.append("synth assignment offer failed, syn cannot start.").toString());
			synthCallback.onError(900000, ErrorCode.getErrorMsg(900000, 2));
			assignment.finish();
		}
	}

	public int synthStop(Engine engine) {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// Returns the delegate's stop result with no special handling for failure.
		return coreDelegate.synthStop(engine);
	}

	/**
	 * 查询本地资源列表
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<NativeResource> getNativeEntityList() throws Exception {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// May throw whatever the delegate throws; the caller handles it.
		return coreDelegate.getNativeEntityList();
	}

	/**
	 * 下载本地资源
	 * 
	 * @param resource
	 * @throws Exception
	 */
	public NativeResource getNativeEntity(NativeResource resource, OnNativeDownloadListener listener) throws Exception {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// The listener is passed to the delegate, which returns the resulting NativeResource.
		return coreDelegate.getNativeEntity(resource, listener);
	}

	/**
	 * SDK版本
	 */
	public String getSdkVersion() {
		// upload flow
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// The result is the common engine version, then #1.0.7; a null common version becomes the
		// text null, since StringBuilder appends null as that word.
		StringBuilder version = new StringBuilder();
		/** 公用核心SDK **/
		version.append(getCommonSDKVersion());

		version.append('#').append("1.0");

		version.append('.').append("7");
		return version.toString();
	}

	private String getCommonSDKVersion() {
		// The native call fills this 512-byte buffer with a JSON text; the unused tail stays zero
		// bytes.
		byte[] usrbuf = new byte[512];
		AIEngineProxy.aiengineOpt(null, AIEngineProxy.AIENGINE_OPT_GET_VERSION, usrbuf, usrbuf.length);
		String strJson = new String(usrbuf);
		// trim removes every leading and trailing character at or below U+0020, which strips the
		// trailing zero bytes left in the buffer before JSON parsing.
		strJson = strJson.trim();
		try {
			JSONObject jsonObj = new JSONObject(strJson);
			// Any parse failure or missing version key is printed and turns into a null return.
			return jsonObj.getString("version");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 请求激活
	 * 
	 */
	public synchronized void accessActivation(Context context, ActivationCallback callback) {
		// Checks run before the background task is submitted, so invalid input throws on the
		// caller's thread; synchronized keeps these checks and the submit from interleaving
		// between threads.
		if ((context == null) || (callback == null)) {
			throw new IllegalParameterException("Context or ActivationCallback null.", null);
		}
		// Both keys must be present on the shared config; a missing one throws ActivationException
		// before any network work.
		if (getConfig().getAppKey() == null) {
			throw new ActivationException("ak is null.");
		}
		if (getConfig().getSecretKey() == null) {
			throw new ActivationException("sk is null.");
		}

		// The activation result arrives through callback from the pool thread, not from this
		// method.
		executor.submit(new ActivationTask(this, context, callback));
	}

	/**
	 * 获取序列号
	 * 
	 * @return the serial number
	 */
	public synchronized String getSerialNumber(Context context) {
		int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
		String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
		String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
		String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
		StringBuilder sb = new StringBuilder();
		CubeLogger.info(null, sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
				.append(line).append(")").append(" ").append(methodName).append(" invokes.").toString());

		// A null context falls back to the stored application, which is only set once initCore has
		// run.
		if (context == null) {
			context = application;
		}
		// Once a serial is known it is returned from memory without touching the file or the
		// delegate again.
		if (serialNumber != null) {
			return serialNumber;
		}
		File serial = null;
		try {
			// If neither context nor application is available, the NullPointerException is caught
			// and serial stays null, which skips the file read and write.
			serial = new File(FileHelper.getFilesDir(context), "serial_number");
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (serial != null && serial.exists()) {
			// 如果已存在序列号文件，则直接使用
			try {
				// A read failure is ignored, leaving serialNumber as it was, null if nothing was
				// read.
				serialNumber = FileHelper.readFileAsString(serial);
			} catch (IOException ignore) {
			}
			return serialNumber;
		}
		if (serialQueue == null) {
			serialQueue = new LinkedBlockingQueue<String>(1);
		}
		// The one-slot queue is emptied first so the offer below is not blocked by an old value
		// left from an earlier call.
		serialQueue.clear();
		// Registration goes through the delegate; a null result is still relayed below so waiters
		// are released.
		serialNumber = registerSerialNumber(context);
		try {
			// An empty string stands in for a null serial because the queue does not accept null;
			// this wakes a recordStart waiting in poll.
			serialQueue.offer(serialNumber == null ? "" : serialNumber, 1000L, TimeUnit.MILLISECONDS);
			if (serialNumber != null) {
				// Only a real serial is written to the serial_number file, so a failed
				// registration is retried on the next call.
				FileHelper.writeFileAsString(serial, serialNumber);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serialNumber;
	}

	/**
	 * 获取汉字拼音
	 * 
	 * @param sent
	 * @param cb
	 */
	public void getChinesePhonetic(String sent, PhoneticCallback cb) {
		// Runs on the pool and reports through cb, so this returns at once.
		executor.submit(new PhoneticTask(this, cb, sent));
	}

	/**
	 * 获取汉字拼音
	 * 
	 * @param sent
	 */
	public String getChinesePhonetic(String sent) {
		return getChinesePhonetic_V2(sent);
	}

	private String getChinesePhonetic_V2(final String sent) {
		if (sent == null || "".equals(sent)) {
			return null;
		}
		// The conversion runs on the pool but this thread blocks on get until it finishes.
		Future<String> task = executor.submit(new PinyinConvertTask(this, sent));
		try {
			return task.get();
		} catch (Exception e) {
			try {
				// On any failure of the task, including interruption, the text is converted
				// locally with PinyinHelper after removing all whitespace, joining syllables with
				// spaces and writing tones as numbers.
				return PinyinHelper.convertToPinyinString(sent.replaceAll("\\s", ""), " ",
						PinyinFormat.WITH_TONE_NUMBER);
			} catch (PinyinException pe) {
				pe.printStackTrace();
				return null;
			}
		}
	}

	/**
	 * 注册并获取序列号
	 * 
	 * @param context
	 * @return the string
	 */
	private String registerSerialNumber(Context context) {
		// Kept private so getSerialNumber is the only path that registers, saves and relays the
		// result.
		return coreDelegate.registerSerialNumber(context);
	}

	private void registerReceiver(Context context) {
		// 注册广播
		if (receiverRegistered || application == null) {
			return;
		}
		// The listener receives this service so network changes can update its cached state.
		networkReceiver = new NetworkReceiver();
		NetworkChangeListener listener = new NetworkChangeListener(this);
		networkReceiver.setNetworkListener(listener);
		IntentFilter intentFilter = new IntentFilter();
		// Listens for the system connectivity broadcast by its action string.
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		application.registerReceiver(networkReceiver, intentFilter);
		receiverRegistered = true;
	}

	private void unregisterReceiver() {
		if (application != null) {
			// Skipped when no application was ever set; receiverRegistered is not checked here.
			application.unregisterReceiver(networkReceiver);
			networkReceiver.abortBroadcast();
		}
	}

	public String getDeviceId(Context context) {
		String _deviceIdCache = deviceIdCache;
		try {
			// The first successful lookup is cached in deviceIdCache; any Throwable, including
			// errors, is printed and turns into a null return that is not cached.
			return _deviceIdCache != null ? _deviceIdCache : (deviceIdCache = coreDelegate.getDeviceId(context));
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Always returns null.
	 */
	@Deprecated
	String checkAndUpdate() {
		return null;
	}

	private void assertEmptyParameters(Object o, ErrorCode.ErrorMsg msg) throws IllegalArgumentException {
		// Empty means null or an empty String; any other object, including an empty collection,
		// passes.
		if (o == null || "".equals(o)) {
			IllegalParameterException exception = new IllegalParameterException(msg.toString(), msg);
			int line = Thread.currentThread().getStackTrace()[medStackIndex].getLineNumber();
			String className = Thread.currentThread().getStackTrace()[medStackIndex].getClassName();
			String fileName = Thread.currentThread().getStackTrace()[medStackIndex].getFileName();
			String methodName = Thread.currentThread().getStackTrace()[medStackIndex].getMethodName();
			StringBuilder sb = new StringBuilder();
			CubeLogger.error(null,
					sb.append(className).append(".").append(methodName).append("(").append(fileName).append(":")
							.append(line).append(")").append(" ").append(msg.getDescription()).toString());
			// Stack index 2 here names the public method whose parameter failed, and its line,
			// before the exception is thrown.
			throw exception;
		}
	}

	static final int _IP = 0;

	static final int FROM = 1;

	/**
	 * 清理过期日志并上传隔天日志
	 */
	private class LogCleanupThread extends Thread {
		/**
		 * Each entry of the log directory is expected to be named as a yyyyMMdd date; a name that
		 * does not parse throws ParseException, which is printed before moving to the next name.
		 */
		@Override
		public void run() {
			File dir = FileHelper.getLogFileDir(application);
			String[] names = dir.list();
			if (names == null) {
				return;
			}
			for (int i = 0; i < names.length; i++) {
				// A new formatter per entry since SimpleDateFormat keeps parse state; the locale
				// is fixed so digit parsing does not follow the device locale.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
				try {
					// The date parses to midnight of that day, so diff is the time since that
					// midnight.
					long t = format.parse(names[i]).getTime();
					long diff = System.currentTimeMillis() - t;
					// 604800000 ms is 7 days; a folder dated 8 days ago is deleted together with
					// its files.
					if (diff >= 604800000L) {
						// 超过7天的数据
						File dateFile = new File(dir, names[i]);
						if (dateFile.isDirectory()) {
							for (File file : dateFile.listFiles()) {
								file.delete();
							}
						}
						// delete on a directory only succeeds once it is empty, which is why the
						// files inside are removed first.
						dateFile.delete();
					} else if (diff > 86400000L) {
						// 隔天的数据要上传
						Log.d(TAG, "隔天的日志文件：" + names[i]);
						// Folders older than one day but younger than seven are uploaded only when
						// the remote config enabled logging; otherwise they are kept for a later
						// run.
						if (!LogSettings.enabled) {
							continue;
						}
						InputStream input = null;
						HttpURLConnection con = null;
						try {
							File dateDirFile = new File(dir, names[i]);
							boolean isDir = dateDirFile.isDirectory();
							File file = null;
							// The uploaded file is the day's log inside that day's folder, for
							// example 20240101.log inside 20240101.
							if (isDir) {
								String fileName = names[i] + ".log";
								file = new File(dateDirFile, fileName);
							}
							if (file != null) {
								input = new FileInputStream(file);
								Log.d(TAG, "日志文件：" + file.getAbsolutePath() + " "
										+ input.available());
							} else {
								dateDirFile.delete();
							}
							// Both the app key and the device id go into the upload name, so
							// uploads from different devices for the same day stay apart.
							String ak = getConfig().getAppKey();
							String deviceId = getDeviceId(application);
							String fileName = ak + "-" + names[i] + "-android-" + deviceId + ".log";
							// The target path is built from serverHost, app key and date folder,
							// so changing serverHost redirects uploads.
							String surl = "http://" + serverHost + "/sdk-log/" + ak + "/"
									+ names[i] + "/" + fileName;
							URL url = new URL(surl);
							con = (HttpURLConnection) url.openConnection();
							// The log is sent as plain text in a PUT body, copied in chunks of up
							// to 1024 bytes.
							con.setRequestMethod("PUT");
							con.setRequestProperty("Content-Type", "text/plain");
							con.setDoOutput(true);
							OutputStream output = con.getOutputStream();
							byte[] b = new byte[1024];
							int len;
							while ((len = input.read(b)) != -1) {
								output.write(b, 0, len);
								output.flush();
							}
							// 服务端收下了才清除文件
							if (con.getResponseCode() / 100 != 2) {
								// A non-2xx status throws, skipping the deletion below, so the
								// folder is kept and retried on a later run.
								throw new IOException("log upload answered " + con.getResponseCode());
							}
							// Files are deleted only after the server accepted the upload.
							for (File f : dateDirFile.listFiles()) {
								f.delete();
							}
							dateDirFile.delete();

							// The response body is read to its end before closing.
							InputStream in = con.getInputStream();
							InputStreamReader reader = new InputStreamReader(in, "UTF8");
							BufferedReader stringReader = new BufferedReader(reader);
							// 读完服务端响应
							while (stringReader.readLine() != null) {
							}
							stringReader.close();
							output.close();
							con.disconnect();
						} catch (Exception e) {
						} finally {
							// Closing here covers both success and exceptions; exceptions inside
							// the upload are swallowed, so one failed day does not stop the loop.
							if (input != null) {
								try {
									input.close();
								} catch (IOException ignore) {
								}
							}
							if (con != null) {
								con.disconnect();
							}
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 加载日志等级配置
	 */
	private class LogConfigLoader extends Thread {
		/**
		 * Downloads the config to a local file, then applies whatever file exists, so a failed
		 * download falls back to the copy saved last time.
		 */
		@Override
		public void run() {
			// The local file is keyed by app key, so each key keeps its own cached config.
			File configFile = FileHelper.getConfigFile(application, getConfig().getAppKey());
			try {
				String surl = "http://" + serverHost + "/" + "conf" + "/" + getConfig().getAppKey() + "/" + "config.xml";
				URL url = new URL(surl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				// Connect timeout is 10 seconds; any download error is ignored and the cached
				// file, if present, is used.
				con.setConnectTimeout(10 * 1000);
				con.setRequestMethod("GET");
				InputStream input = con.getInputStream();
				FileHelper.copyInputStreamToFile(input, configFile);
			} catch (Exception ignore) {
			}

			// Without a config file, LogSettings keeps its current values.
			if (!configFile.exists()) {
				return;
			}
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 禁止解析外部实体
				try {
					// External entities are turned off before parsing; if a parser rejects these
					// features the error is ignored and parsing goes on.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignore) {
				}
				FileInputStream configInput = new FileInputStream(configFile);
				NodeList configChildNodes;
				try {
					// Only the first log element is read; if none exists, item(0) is null, the
					// resulting exception is swallowed and no setting changes.
					configChildNodes = factory.newDocumentBuilder()
							.parse(configInput).getElementsByTagName("log").item(0)
							.getChildNodes();
				} finally {
					configInput.close();
				}
				Log.d(TAG, "logChildNodes->" + configChildNodes.getLength());
				for (int i = 0; i < configChildNodes.getLength(); i++) {
					Node logNode = configChildNodes.item(i);
					String nodeName = logNode.getNodeName();
					String textContent = logNode.getTextContent();
					Log.i(TAG, "name->" + nodeName + " textContent->" + textContent);
					// enable is true only for the text true in any letter case; any other text
					// turns log upload off.
					if ("enable".equalsIgnoreCase(nodeName)) {
						LogSettings.enabled = "true".equalsIgnoreCase(textContent);
					} else if ("level".equalsIgnoreCase(nodeName)) {
						// from and to are read from the children of level and mapped through
						// parseLevel.
						NodeList levelChildNodes = logNode.getChildNodes();
						for (int j = 0; j < levelChildNodes.getLength(); j++) {
							Node levelNode = levelChildNodes.item(j);
							String levelName = levelNode.getNodeName();
							String levelTextContent = levelNode.getTextContent();
							if ("from".equalsIgnoreCase(levelName)) {
								LogSettings.fromLevel = parseLevel(levelTextContent);
							} else if ("to".equalsIgnoreCase(levelName)) {
								LogSettings.toLevel = parseLevel(levelTextContent);
							}
						}
					}
				}
			} catch (Exception ignore) {
			}
		}

		/**
		 * Maps info to 1, debug 2, warn 3, error 4 and fatal 5 regardless of case; any other text,
		 * including null, gives 0.
		 */
		public int parseLevel(String text) {
			if ("info".equalsIgnoreCase(text)) {
				return 1;
			} else if ("debug".equalsIgnoreCase(text)) {
				return 2;
			} else if ("warn".equalsIgnoreCase(text)) {
				return 3;
			} else if ("error".equalsIgnoreCase(text)) {
				return 4;
			} else if ("fatal".equalsIgnoreCase(text)) {
				return 5;
			}
			return 0;
		}
	}

	// 禁止克隆，保证单例
	@Override
	protected final Object clone() throws CloneNotSupportedException {
		// Cloning always throws, so no second instance can come from clone.
		CloneNotSupportedException exception = new CloneNotSupportedException();
		CubeLogger.error(exception, exception.getMessage() + "");
		throw exception;
	}

	@Override
	protected void finalize() throws Throwable {
		// The receiver is removed when the instance is finalized, after the superclass finalize
		// runs.
		super.finalize();
		unregisterReceiver();
	}

	/**
	 * Prevent the singleton pattern from being breached using reflection on a
	 * serialised instance
	 * 
	 * @param out
	 *            an output stream
	 * @throws NotSerializableException
	 *             object is not serialized
	 */
	private final void writeObject(ObjectOutputStream out) throws NotSerializableException {
		// Any attempt to serialize the instance throws, so no copy can be written out.
		throw new NotSerializableException("This object cannot be serialized");
	}

	/**
	 * Prevent the singleton pattern from being breached using reflection on a
	 * serialised instance
	 * 
	 * @param in
	 *            an input stream
	 * @throws NotSerializableException
	 *             object is not serialized
	 */
	private final void readObject(ObjectInputStream in) throws NotSerializableException {
		// Any attempt to deserialize throws, so no second instance can be read back in.
		throw new NotSerializableException("This object cannot be deserialized");
	}
}
