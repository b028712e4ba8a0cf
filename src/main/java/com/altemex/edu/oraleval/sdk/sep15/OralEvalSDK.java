/*
 * Checks an evaluation start configuration, rewrites its oral text as a JSON payload, and then
 * runs the evaluation on a private background HandlerThread, where an Arbitrator is created. A
 * failed check is reported through the callback's onError on a short-lived thread, and the
 * constructor returns before any thread or handler exists. Once the SDK is running, stop and
 * cancel post events for the shared Arbitrator.THIS onto that thread. newHandler gives other
 * components handlers on the same looper, so all their messages are handled one at a time. Server,
 * port, device ID and device info are static fields shared by every instance, and the two device
 * fields are filled lazily from the Context.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.altemex.edu.oraleval.sdk.sep15.handlers.Arbitrator;
import com.altemex.edu.oraleval.sdk.sep15.handlers.VoiceSource;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.utils.JsonParseUtil;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class OralEvalSDK implements IOralEvalSDK, ISDK {
    HandlerThread _ht;
    Handler _handler;
    private Context _cxt;
    private OralEvalSDKFactory.StartConfig _startCfg;
    private ICallback _cb;
    /**
     * Static, so every instance returns the same value from getServer and getPort.
     */
    public static int PORT;
    public static String SERVER;
    /**
     * DID and INFO stay null until getDeviceInfo(Context) fills both at once, and either getter
     * can trigger that fill.
     */
    static String DID;
    static String INFO;

    private boolean isNewOralEvalObject = true;

    /**
     * Each early failure calls onError on a new thread, so the callback runs after the caller
     * already holds the instance. _ht and _handler then stay null, so stop and cancel do nothing
     * on that instance.
     */
    OralEvalSDK(Context cxt, OralEvalSDKFactory.StartConfig startCfg, final ICallback cb) {
        if (TextUtils.isEmpty(startCfg.getAppKey())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cb.onError(OralEvalSDK.this, new SDKError(SDKError.Category.Device, 65295, new RuntimeException("appKey can not be null")), null);
                }
            }).start();
            return;
        }
        // A non-null VoiceSource.THIS means a recorder already exists, so a second SDK is refused
        // with WRONG_STATE.
        if (VoiceSource.THIS != null) { // only one VoiceRecorder could initialized
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cb.onError(OralEvalSDK.this, new SDKError(SDKError.Category.Device, -1002, new Throwable()), OfflineSDKError.WRONG_STATE);
                }
            }).start();
            return;
        }

        if (TextUtils.isEmpty(startCfg.getOralText())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    cb.onError(OralEvalSDK.this, new SDKError(SDKError.Category.Device, 65528, new Throwable()), OfflineSDKError.NOERROR);
                }
            }).start();
            return;
        }

        // In every mode except OnlineUS, the text becomes a JSON object with a Language field. For
        // example, plain text hello becomes an OralEvalModel with DisplayText hello and Language
        // set to the mode's getMode() value.
        if (startCfg.getOralEvalMode() != OralEvalEnum.OnlineUS) {
            if (isGoodJson(startCfg.getOralText())) {
                OralEvalModel oralEvalModel = JsonParseUtil.json2Object(startCfg.getOralText(), OralEvalModel.class);
                // When json2Object yields null, an empty model is used, and its empty display text
                // fails the next check.
                if (oralEvalModel == null) {
                    oralEvalModel = new OralEvalModel();
                }
                if (TextUtils.isEmpty(oralEvalModel.getDisplayText())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(OralEvalSDK.this, new SDKError(SDKError.Category.Device, 65528, new Throwable()), OfflineSDKError.NOERROR);
                        }
                    }).start();
                    return;
                }
                // The text is parsed again with org.json so that all original fields are kept; put
                // adds Language or overwrites an existing one.
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(startCfg.getOralText());
                    jsonObject.put("Language", startCfg.getOralEvalMode().getMode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // jsonObject is null only when building the JSONObject threw, for example for a
                // top-level array, which isGoodJson accepts.
                if (jsonObject == null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cb.onError(OralEvalSDK.this, new SDKError(SDKError.Category.Device, 65528, new Throwable()), OfflineSDKError.NOERROR);
                        }
                    }).start();
                    return;
                }

                startCfg.setOralText(jsonObject.toString());

            } else {
                OralEvalModel oralEvalModel = new OralEvalModel();
                oralEvalModel.setDisplayText(startCfg.getOralText());
                oralEvalModel.setLanguage(startCfg.getOralEvalMode().getMode());
                startCfg.setOralText(JsonParseUtil.object2Json(oralEvalModel));
            }
        }


        Runtime.getRuntime().gc();

        // Pattern's dot does not match line breaks, so only a single-line braced text turns off
        // offline fallback. A multi-line JSON object keeps the configured setting.
        if (Pattern.compile("^\\{.*\\}$").matcher(startCfg.getOralText()).matches()) {
            startCfg.set_useOfflineWhenFailedToConnectToServer(false);
        }

        _cxt = cxt;
        _startCfg = startCfg;
        _cb = cb;
        // The thread must be started before getLooper is called, because getLooper returns null
        // for a thread that is not alive.
        _ht = new HandlerThread("OralEvalSDK-BGT");
        _ht.start();
        _handler = new Handler(_ht.getLooper());
        LogBuffer.SETONE(startCfg.isBufferLog());

        // The Arbitrator is built on the background thread, so its setup and any handlers it makes
        // through newHandler belong to this looper.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                new Arbitrator(OralEvalSDK.this);
            }
        });
    }

    /**
     * Gson's JsonParser is lenient, so a bare word such as hello parses as a string; the
     * startsWith check then rejects it, while {"a":1} returns true.
     */
    private static boolean isGoodJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            new JsonParser().parse(json);
            return json.startsWith("{") || json.startsWith("[");
        } catch (JsonParseException e) {
            return false;
        }
    }

    @Override
    public String getServer() {
        return SERVER;
    }

    @Override
    public int getPort() {
        return PORT;
    }

    @Override
    public String getDeviceInfo() {
        // The first call reads device info from the Context stored by the constructor.
        if (INFO == null) getDeviceInfo(_cxt);
        return INFO;
    }

    /**
     * Clearing Arbitrator.THIS first means a stop or cancel runnable that still runs finds no
     * arbitrator. quit then discards messages still queued on the looper.
     */
    @Override
    public void quit() {
        Arbitrator.THIS = null;
        _ht.quit();
    }

    public String getDeviceID() {
        if (DID == null) getDeviceInfo(_cxt);
        return DID;
    }

    public ICallback cb() {
        return _cb;
    }

    /**
     * Blocks until the background thread ends, which needs quit first. An interrupt ends the wait
     * early, and the interrupt is swallowed.
     */
    public void join() {
        try {
            _ht.join();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Every handler returned here shares the one background looper, so processor.handleMessage
     * always runs on that thread, in posting order with all other work.
     */
    public Handler newHandler(final String name, final MessageProcessor processor) {
        final HandlerThread parent = _ht;
        Log.i("SDK", "new " + " " + name + "handler @ t" + parent.getId());
        return new Handler(parent.getLooper()) {
            public void handleMessage(Message msg) {
                processor.handleMessage(msg);
            }
        };
    }

    @Override
    public String getUploadUrl() {
        return "";
    }

    @Override
    public Handler getWorkingHandler() {
        return _handler;
    }

    public OralEvalSDKFactory.StartConfig getCfg() {
        return _startCfg;
    }

    /**
     * Posts exStop so that it runs on the background thread in order with the Arbitrator's own
     * work. Nothing is posted if the thread was never created or has ended. Failures are only
     * logged.
     */
    public void stop() {
        try {
            if (_ht != null && _ht.isAlive()) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Arbitrator.THIS != null) {
                                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exStop, null);
                            }
                        } catch (Exception e) {
                            LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------", e);
        }
    }

    /**
     * Same flow as stop, but with exCancel.
     */
    @Override
    public void cancel() {
        try {
            if (_ht != null && _ht.isAlive()) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Arbitrator.THIS != null) {
                                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exCancel, null);
                            }
                        } catch (Exception e) {
                            LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogBuffer.ONE.e("OralEvalSDK", "ERROR-----ERROR---------------", e);
        }
    }

    public String getLog() {
        return LogBuffer.ONE.getString();
    }

    public Context get_cxt() {
        return _cxt;
    }

    /**
     * For example, with brand B, model M and SDK 28, INFO reads "Android 3.6.54 B M28 pkg"
     * followed by two spaces and the versionName. The model and the SDK level have no space
     * between them.
     */
    private static void getDeviceInfo(Context cxt) {
        String macAddress = ((WifiManager) cxt.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
                .getMacAddress();
        DID = "MAC-" + macAddress;
        INFO = "Android 3.6.54 " + Build.BRAND + " " + Build.MODEL + Build.VERSION.SDK + " "
                + cxt.getPackageName() + " ";

        try {
            PackageInfo packageInfo = cxt.getPackageManager().getPackageInfo(cxt.getPackageName(), 0);
            INFO += " " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogBuffer.ONE.e("SDK", "SHOULD NOT SHOWN because we are looking for current package information", e);
        }
    }

    @Override
    public void setNewOralEvalObject(boolean newOralEvalObject) {
        isNewOralEvalObject = newOralEvalObject;
    }

    @Override
    public boolean isNewOralEvalObject() {
        return isNewOralEvalObject;
    }
}
