/*
 * Runs one speech-scoring session on the lanvatia core service. startEvalute reads the language,
 * type, text and keys from the request JSON and picks a CoreType. If an engine already exists it
 * records straight away; otherwise it extracts resources on a background thread, fills AIConfig,
 * creates the engine and then records. The engine is held in a static field, so every instance
 * shares it until onDestroy clears it. Recording callbacks turn VAD and result messages into
 * reportCode, reportVolume and reportResult calls on the base class, which pass them to the native
 * side.
 */
package com.lj.sdk.ise.lanvatia;

import android.app.ProgressDialog;
import android.util.Log;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreService;
import com.lanvatia.core.CoreType;
import com.lanvatia.core.Engine;
import com.lanvatia.core.OnCreateProcessListener;
import com.lanvatia.core.OnLaunchProcessListener;
import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.output.JsonResult;
import com.lanvatia.cube.output.RecordFile;
import com.lanvatia.cube.param.CoreCreateParam;
import com.lanvatia.cube.param.CoreLaunchParam;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.util.FileHelper;
import com.lanvatia.cube.util.constant.ErrorCode;
import com.lj.ljshell.LJApplication;
import com.lj.ljshell.R;
import com.lj.sdk.ise.ljLanguageEvaluatorBase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Chivox语音评分
 *
 * <ul>
 *   <li>使用Chivox服务的评分功能
 *   <li>具体可查看Chivox文档
 * </ul>
 */
public class ljLanvatiaEvaluator extends ljLanguageEvaluatorBase {
    // 用户ID，用于认证
    public static String userId = "demo.user";
    // 注册码名称
    public static String provisionFilename = "aiengine.provision";

    public static String serverUrl = "ws://cloud.lanvatia.com";
    public static String upoadLogUrl = "http://demo.lanvatia.com/public/netool/sdklog.php";

    /**
     * Static, so one engine is shared by all instances. Null means the unzip, configure and create
     * chain must run before the next recording, which startEvalute checks.
     */
    protected static Engine engine = null;

    // 强制设置为在线模式
    protected boolean isOnline = true;

    protected CoreService service = CoreService.getInstance();
    /**
     * Default core type. startEvalute overwrites it only for the five language/type pairs it
     * knows, so any other pair reuses whatever type was chosen last.
     */
    protected CoreType coretype = CoreType.en_word_score;
    protected boolean isVadLoad = true;
    protected String evaText = "";

    /**
     * Filled from each start request and pushed into AIConfig by initConfig, which only runs when
     * the engine is created. Later requests update these fields but do not reconfigure an engine
     * that already exists.
     */
    public String appKey = "";
    public String secertKey = "";

    public ljLanvatiaEvaluator() {
        // Ready from construction, so the base initEvalute reports a successful init at once
        // without any engine work.
        isEvaluteReady = true;
    }

    @Override
    public void onDestroy() {
        // Clearing the static engine means the next startEvalute on any instance goes through
        // resource extraction and engine creation again.
        if (engine != null) {
            engine.destory();
            engine = null;
        }
    }

    @Override
    public int startEvalute(JSONObject jsonObject) {
        String type = "read_sentence";

        try {
            // All five keys are required, since getString throws on a missing key and the call
            // ends with a -1 report. language is assigned first, so a request missing a later key
            // still changes language.
            language = jsonObject.getString("language");
            type = jsonObject.getString("type");
            evaText = jsonObject.getString("text");

            appKey = jsonObject.getString("appsign");
            secertKey = jsonObject.getString("secertKey");
        } catch (JSONException e) {
            // 缺少参数：不用空的或上一次的文本和密钥开始
            reportCode(-1);
            return -1;
        }

        // For example, en_us with read_word gives en_word_score, while zh_cn with either
        // read_chapter or read_sentence gives cn_sent_score.
        if ("en_us".equals(language) && "read_sentence".equals(type)) {
            coretype = CoreType.en_pred_score;
        } else if ("en_us".equals(language) && "read_word".equals(type)) {
            coretype = CoreType.en_word_score;
        } else if ("zh_cn".equals(language) && "read_chapter".equals(type)) {
            coretype = CoreType.cn_sent_score;
        } else if ("zh_cn".equals(language) && "read_sentence".equals(type)) {
            coretype = CoreType.cn_sent_score;
        } else if ("zh_cn".equals(language) && "read_word".equals(type)) {
            coretype = CoreType.cn_word_score;
        }

        // Without an engine, recording starts later, once unZipNativeRes, initAIEngine and
        // initCore have completed. Both branches return 0 before recording has begun.
        if (engine == null) {
            unZipNativeRes();
        } else {
            recordStart();
        }
        return 0;
    }

    /**
     * Builds launch parameters from the fields set by startEvalute and starts recording on the
     * shared engine. Its listener is the source of every progress, volume and result report for
     * the session.
     */
    public void recordStart() {
        boolean mp3Enable = false;

        // 创建录音参数
        CoreLaunchParam coreLaunchParam = null;
        // Chinese launches use the constructor that also takes the mp3 flag, here false; every
        // other language uses the shorter constructor.
        if ("zh_cn".equals(language)) {
            coreLaunchParam = new CoreLaunchParam(isOnline, coretype, mp3Enable, evaText, isVadLoad);
        } else {
            coreLaunchParam = new CoreLaunchParam(isOnline, coretype, evaText, isVadLoad);
        }
        coreLaunchParam.getRequest().setRank(Rank.rank100);
        // VAD is switched on for this launch in addition to the isVadLoad flag passed to the
        // constructor.
        coreLaunchParam.setVadEnable(true);
        coreLaunchParam.setVadRefDuration(1);

        // Set on every launch, whatever coretype was chosen.
        coreLaunchParam.setClientParamsExtWordDetailsForEnPredScore(true);

        try {
            Log.d("WordSentPred", "coreLaunchParam: " + coreLaunchParam.getCoreLaunchParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // engine must be non-null here; startEvalute only calls this when it is, and initCore
        // calls it after storing the new engine.
        service.recordStart(
                LJApplication.CurrentActivity,
                engine,
                -1,
                coreLaunchParam,
                new OnLaunchProcessListener() {

                    @Override
                    public void onError(int launchId, ErrorCode.ErrorMsg errMsg) {
                        Log.d(
                                "inside Error",
                                "ErrorId : " + errMsg.getErrorId() + "Reason : " + errMsg.getReason());
                        try {
                            // Any exception from reporting is swallowed so the callback never
                            // throws back into the service.
                            reportCode(-1);
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    public void onBeforeLaunch(long launchId) {
                        // Tells the caller that recording is under way (status RECORDING, 0)
                        // before any result arrives.
                        reportCode(0, EVALUTE_STATUS_RECORDING);
                    }

                    @Override
                    public void onAfterLaunch(int launchId, JsonResult jsonResult, RecordFile audio) {
                        // For a VAD message, isVadStatus2 sends status RECORDED; otherwise the
                        // message's sound_intensity is sent as the volume. A parse error or
                        // missing key is dropped, so a malformed VAD message produces no report.
                        if (jsonResult.getJsonType() == JsonResult.TYPE_VAD) {
                            try {
                                if (jsonResult.isVadStatus2()) {
                                    reportCode(0, EVALUTE_STATUS_RECORDED);
                                } else {
                                    JSONObject jsonObject =
                                            (JSONObject) new JSONTokener(jsonResult.getJsonText()).nextValue();
                                    reportVolume(jsonObject.getInt("sound_intensity"));
                                }
                            } catch (Exception e) {
                            }
                        } else if (jsonResult.getJsonType() == JsonResult.TYPE_RESULT) {
                            // 保存录音到文件
                            File file = audio.getRecordFile();
                            // The final result JSON is reported as RESULT_TYPE_JSON together with
                            // the recorded file's absolute path, labelled AUDIO_TYPE_MP3.
                            reportResult(jsonResult.getJsonText(), RESULT_TYPE_JSON, file.getAbsolutePath(), AUDIO_TYPE_MP3);
                        }
                    }

                    @Override
                    public void onRealTimeVolume(double volume) {
                        // 音量数值
                    }
                });
    }

    @Override
    public int endEvalute() {
        // Only stops a running engine. With no engine or an idle one it does nothing and still
        // returns 0, so ljLanguageEvaluator can call it before every new start.
        if (engine == null) {
            return 0;
        }

        if (engine.isRunning()) {
            service.recordStop(engine);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
            Log.d("recordStart", sdf.format(new Date()) + "-- Record Stop.");
        }

        return 0;
    }

    /**
     * On success, stores the new engine in the static field and starts recording with the request
     * that triggered creation. On error, reports -1 and leaves engine null, so the next start
     * tries creation again.
     */
    protected void initCore(CoreCreateParam coreCreateParam) {
        service.initCore(
                LJApplication.CurrentActivity,
                coreCreateParam,
                new OnCreateProcessListener() {

                    @Override
                    public void onError(int createId, ErrorCode.ErrorMsg errMsg) {
                        Log.d("inside initCore", errMsg.getReason());
                        reportCode(-1);
                    }

                    @Override
                    public void onCompletion(int createId, Engine engine) {
                        // Qualified with the class name because the callback parameter shadows the
                        // static field.
                        ljLanvatiaEvaluator.engine = engine;
                        recordStart();
                    }
                });
    }

    /** 初始化引擎 */
    protected void initAIEngine() {
        // initConfig runs before the create parameters are built and before the core is
        // initialised.
        initConfig();

        CoreCreateParam coreCreateParam = null;
        // isOnline starts true and nothing in this class changes it, so the online branch with
        // serverUrl and timeouts of 20 and 60 is taken. The offline branch passes an empty
        // resource list.
        if (isOnline) {
            coreCreateParam = new CoreCreateParam(serverUrl, 20, 60, isVadLoad);
            coreCreateParam.setCloudConnectTimeout(20);
            coreCreateParam.setCloudServerTimeout(60);
        } else {
            ArrayList<NativeResource> nativeResources = new ArrayList<NativeResource>();
            coreCreateParam = new CoreCreateParam(nativeResources, isVadLoad);
        }
        try {
            Log.d("lanvatia", "new cfgText:" + coreCreateParam.getCoreCreateParams());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set after the log line, so the logged configuration does not show the low-seek value of
        // 500.
        coreCreateParam.setVadSpeechLowSeek(500);
        initCore(coreCreateParam);
    }

    /** 初始化路径信息 */
    protected void initConfig() {
        // AIConfig is a singleton, so these settings apply to the whole process and are
        // overwritten whenever another engine is created.
        AIConfig config = AIConfig.getInstance();
        config.setAppKey(appKey); // 设置AppKey
        config.setSecretKey(secertKey); // 设置SecretKey
        config.setUserId(userId); // 设置UserId

        String basePath = FileHelper.getFilesDir(LJApplication.CurrentActivity.getBaseContext()).getAbsolutePath();
        config.setDebugEnable(true);
        config.setLogPath(
                basePath + "/Log.txt"); // 设置日志路径
        // 请使用默认的注册码名称
        config.setProvisionFile(basePath + "/" + provisionFilename); // 设置注册码路径。
        // 请使用默认的资源
        config.setVadRes(
                basePath + "/vad/bin/vad.0.9/vad.0.9.bin"); // 设置VAD资源存放路径
        // 录音文件存放路径
        config.setRecordFilePath(basePath + "/Records");
        // 通用资源目录路径,请使用默认的路径
        config.setResdirectory(basePath + "/Resources");
    }

    // 解析Assets资源文件
    private void unZipNativeRes() {
        // Creates and shows the dialog on the calling thread; ljLanguageEvaluator posts
        // startEvalute to the UI thread before it reaches here.
        final ProgressDialog pDialog = new ProgressDialog(LJApplication.CurrentActivity);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.setMessage(LJApplication.CurrentActivity.getString(R.string.resoure_unzipping));
        pDialog.show();

        // Extraction runs on a one-off single-thread executor, and shutdown after submit lets the
        // queued task finish before the thread ends. initAIEngine and initCore are therefore
        // called from this background thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String vadFileName = "vad.zip";
                            File vadFile = FileHelper.extractResourceOnce(LJApplication.CurrentActivity, vadFileName);
                            FileHelper.extractProvisionOnce(LJApplication.CurrentActivity, provisionFilename);

                            Log.d("vadFile :", "vadFile :" + vadFile.getAbsolutePath());
                        } catch (Exception e) {
                            // 资源没能解压出来：报错，不带着残缺的资源初始化引擎
                            pDialog.dismiss();
                            reportCode(-1);
                            return;
                        }
                        // The dialog is dismissed on both the failure and success paths before
                        // anything else is reported or initialised.
                        pDialog.dismiss();
                        initAIEngine();
                    }
                },
                true);
        executor.shutdown();
    }
}
