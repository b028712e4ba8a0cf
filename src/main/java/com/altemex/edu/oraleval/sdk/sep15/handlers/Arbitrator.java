/*
 * Drives one evaluation from the first audio packet to the final callback. The constructor creates
 * a Store and the voice source, then starts the private-protocol handler, and trigger routes every
 * audio, stop, result and error event. Connection failures climb a fixed ladder in which each step
 * runs at most once: backup port, then HTTP backup, then offline, then onError. Results, cancels
 * and errors all pass through end(), which sets _done, quits every handler, uploads the run log
 * and clears shared static state, so later events are dropped.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.text.TextUtils;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.bean.UploadLogBean;
import com.altemex.edu.oraleval.sdk.sep15.intf.IHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.utils.JsonParseUtil;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OnlineHostAddressPool;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.SubmitLogDataUtils;
import com.altemex.edu.oraleval.sdk.sep15.utils.Tester;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 一次评测的中枢：在SDK线程上创建声音源和评测模块，转发它们的事件，按顺序降级
 * （私有协议 → 备用端口 → HTTPS备份 → 离线），把结果交给回调，结束时清理所有模块
 */
public class Arbitrator {
    static final String TAG = "Arbitrator";
    static final String VERSION = "3.6.54";

    /**
     * Static handle to the newest instance, set in the constructor; end() clears the handlers'
     * THIS fields but not this one.
     */
    public static Arbitrator THIS;

    public enum ExternalEvents {
        exStop, exCancel, exVoiceData, exOpusData, exVoiceSourceEnd, exVoiceSourceError,
        exOnlinePrivResult, exOnlinePrivError_dns, exOnlinePrivError_conn, exOnlinePrivError_other,
        exOnlineHttpResult, exOnlineHttpError, exOfflineResult, exOfflineError
    }

    private final ISDK _sdk;
    private final UploadLogBean _uploadLogBean = new UploadLogBean();
    private final long _startTime = System.currentTimeMillis();
    /**
     * Every handler created in this run, including the voice source and replaced evaluators, so
     * end() can quit them all; a replaced handler gets quit() once in start() and again in end().
     */
    private final List<IHandler<?>> _handlers = new ArrayList<IHandler<?>>();
    /**
     * The evaluator that currently owns result delivery; requestResult only ever targets it, and
     * it is null until the first start().
     */
    private IHandler<?> _active;
    /**
     * The _tried flags make each fallback step run at most once per evaluation; _done blocks every
     * later event and handler start.
     */
    private boolean _started, _voiceEnded, _done, _triedBackupPort, _triedHttp, _triedOffline;
    /**
     * Stays UserAction unless the voice source's end event supplies a reason; the value is passed
     * to both onStopRecord and onStop.
     */
    private IOralEvalSDK.EndReason _endReason = IOralEvalSDK.EndReason.UserAction;

    public Arbitrator(ISDK sdk) {
        THIS = this;
        _sdk = sdk;
        LogBuffer.ONE.i(TAG, "new Arbitrator @ t" + Thread.currentThread().getId());
        _uploadLogBean.setDID(sdk.getDeviceID());
        _uploadLogBean.setTS(_startTime);
        _uploadLogBean.setVer(VERSION);
        _uploadLogBean.setKey(sdk.getCfg().getAppKey());

        // The Store must exist before audio arrives, since trigger appends to Store.THIS without a
        // null check.
        new Store();
        _handlers.add(new VoiceSource(sdk, null, false));
        // With any HTTP-backup test flag on, the private protocol is skipped and the ladder starts
        // at fallBack; with a port-2 test flag on, the first private attempt already uses the
        // backup port, which uses up the backup-port step.
        if (Tester.TEST_ONLINE_HTTP_BACKUP.START_FAIL || Tester.TEST_ONLINE_HTTP_BACKUP.CONNECT_FAIL
                || Tester.TEST_ONLINE_HTTP_BACKUP.DNS_FAIL) {
            // 测试开关：当私有协议失败
            fallBack(new SDKError(SDKError.Category.Network, OnlinePriv.CONNECT_FAIL, new RuntimeException("test")));
        } else {
            startPriv(Tester.TEST_IP_PORT2_BACKUP.CONNECT_FAIL || Tester.TEST_IP_PORT2_BACKUP.DNS_FAIL);
        }
    }

    public UploadLogBean getUploadLogBean() {
        return _uploadLogBean;
    }

    public void trigger(ExternalEvents evt, HashMap<String, Object> param) {
        // After end() every event is dropped, so results or errors arriving from quitting handlers
        // cannot produce a second callback.
        if (_done) {
            LogBuffer.ONE.w(TAG, "ignore " + evt + " after the end");
            return;
        }
        // Audio packets skip the event log; every other event is logged with its parameters.
        if (evt != ExternalEvents.exVoiceData && evt != ExternalEvents.exOpusData) {
            LogBuffer.ONE.i(TAG, "event " + evt + " " + (param == null ? "" : param.toString()));
        }
        switch (evt) {
            case exVoiceData:
            case exOpusData: {
                byte[] data = (byte[]) param.get("voiceData");
                // The first audio packet of either kind fires onStart once, with the
                // audioSessionId parameter when it is an Integer and -1 otherwise.
                if (!_started) {
                    _started = true;
                    Object id = param.get("audioSessionId");
                    _sdk.cb().onStart(_sdk, id instanceof Integer ? (Integer) id : -1);
                }
                if (evt == ExternalEvents.exOpusData) {
                    // Already-encoded packets go straight into the Opus list; they add nothing to
                    // the PCM buffer and report no volume.
                    Store.THIS.opus._opus.add(data);
                    break;
                }
                // Raw PCM is kept, Opus-encoded into the same store, and measured for the volume
                // callback.
                Store.THIS.pcm.append(data);
                Store.THIS.opus.encodeAppend(data, _sdk);
                _sdk.cb().onVolume(_sdk, volume(data));
                break;
            }
            case exVoiceSourceEnd:
                // _voiceEnded makes any handler started later by a fallback request its result at
                // once in start().
                _voiceEnded = true;
                if (param != null && param.get("reason") != null) {
                    _endReason = (IOralEvalSDK.EndReason) param.get("reason");
                }
                _sdk.cb().onStopRecord(_sdk, _endReason);
                // Asks the active evaluator for its result; the result or error comes back later
                // as another event.
                requestResult();
                break;
            case exStop:
                if (VoiceSource.THIS != null) {
                    // Stop only reaches the voice source; the run continues until its end event
                    // arrives and requests the result.
                    VoiceSource.THIS.trigger(VoiceSource.Events.stop, null);
                }
                break;
            case exCancel:
                if (param != null && param.get("error") instanceof SDKError) {
                    // A cancel carrying an SDKError is reported through onError; a plain cancel
                    // cleans up first and then calls onCancel.
                    fail((SDKError) param.get("error"), IOralEvalSDK.OfflineSDKError.NOERROR);
                } else {
                    end(null);
                    _sdk.cb().onCancel(_sdk);
                }
                break;
            case exVoiceSourceError:
            case exOnlinePrivError_other:
                fail((SDKError) param.get("error"), IOralEvalSDK.OfflineSDKError.NOERROR);
                break;
            case exOnlinePrivError_dns:
            case exOnlinePrivError_conn:
                // 先换备用端口，再走备份
                if (!Boolean.TRUE.equals(param.get("port")) && !_triedBackupPort) {
                    // Example: a DNS failure on the normal port (param "port" not TRUE) retries
                    // once on the backup port; a second failure, or any failure reported from the
                    // backup port, goes to fallBack.
                    startPriv(true);
                } else {
                    fallBack((SDKError) param.get("error"));
                }
                break;
            case exOnlineHttpError: {
                SDKError err = (SDKError) param.get("error");
                // A network failure of the HTTP backup can still drop to offline, since _triedHttp
                // is already set; device or server errors end the run at once.
                if (err.category == SDKError.Category.Network) {
                    fallBack(err);
                } else {
                    fail(err, IOralEvalSDK.OfflineSDKError.NOERROR);
                }
                break;
            }
            case exOnlinePrivResult:
            case exOnlineHttpResult:
                // Both online paths finish with offline=false and the url supplied by the handler.
                finish((String) param.get("result"), false, (String) param.get("url"));
                break;
            case exOfflineResult:
                finish((String) param.get("result"), true, null);
                break;
            case exOfflineError: {
                Object err = param.get("error");
                // An offline-engine error enum is wrapped as a Device error with code -1 and also
                // passed as onError's second argument; any other value is cast to SDKError.
                if (err instanceof IOralEvalSDK.OfflineSDKError) {
                    fail(new SDKError(SDKError.Category.Device, -1, new RuntimeException("offline " + err)),
                            (IOralEvalSDK.OfflineSDKError) err);
                } else {
                    fail((SDKError) err, IOralEvalSDK.OfflineSDKError.NOERROR);
                }
                break;
            }
        }
    }

    private void startPriv(boolean backupPort) {
        boolean isCH = _sdk.getCfg().getOralEvalMode() == OralEvalEnum.OnlineCH;
        // Host and port come from the SDK when set (port above 0), otherwise from the address
        // pool, whose port depends on whether the mode is OnlineCH.
        String host = _sdk.getServer() != null ? _sdk.getServer() : OnlineHostAddressPool.HOST;
        int port = _sdk.getPort() > 0 ? _sdk.getPort() : OnlineHostAddressPool.CURRENT_PORT(isCH);
        // The backup port overrides even an SDK-configured port and marks the backup step as used.
        if (backupPort) {
            _triedBackupPort = true;
            port = OnlineHostAddressPool.PORT_BACKUP;
        }
        start(new OnlinePriv(_sdk, host, port, backupPort));
    }

    // 私有协议不可用：HTTPS备份，其次离线
    private void fallBack(SDKError err) {
        // Example: with HTTP backup and offline both enabled, the first call starts HTTP, the
        // second starts offline, and the third reports err through fail.
        if (_sdk.getCfg().isUseHttpBackup() && !_triedHttp) {
            _triedHttp = true;
            start(new OnlineHTTP(_sdk, OnlineHostAddressPool.HTTP_HOST));
        } else if (_sdk.getCfg().is_useOfflineWhenFailedToConnectToServer() && !_triedOffline) {
            _triedOffline = true;
            start(new OfflineEval(_sdk));
        } else {
            fail(err, IOralEvalSDK.OfflineSDKError.NOERROR);
        }
    }

    private void start(IHandler<?> handler) {
        // Does nothing after end(), so a fallback cannot revive a finished run.
        if (_done) {
            return;
        }
        // The previous evaluator is quit before the switch, so at most one stays active.
        if (_active != null) {
            _active.quit();
        }
        _active = handler;
        _handlers.add(handler);
        // If recording already ended, the new handler will never see exVoiceSourceEnd, so its
        // result is requested here.
        if (_voiceEnded) {
            requestResult();
        }
    }

    private void requestResult() {
        // Only the three evaluator types respond; with the voice source or nothing active, no
        // request is sent.
        if (_active instanceof OnlinePriv) {
            ((OnlinePriv) _active).trigger(OnlinePriv.ExternalEvents.eGetResult, null);
        } else if (_active instanceof OnlineHTTP) {
            ((OnlineHTTP) _active).trigger(OnlineHTTP.ExternalEvents.eGetResult, null);
        } else if (_active instanceof OfflineEval) {
            ((OfflineEval) _active).trigger(OfflineEval.ExternalEvents.eGetResult, null);
        }
    }

    private void finish(String result, boolean offline, String url) {
        // end() runs before onStop, so handlers, the Store and the static THIS fields are already
        // cleared when the callback runs.
        end(null);
        _sdk.cb().onStop(_sdk, result, offline, url, _endReason);
    }

    private void fail(SDKError err, IOralEvalSDK.OfflineSDKError ofErr) {
        // ofErr is NOERROR except when the offline engine reported its own error enum.
        LogBuffer.ONE.e(TAG, "error " + err);
        end(err);
        _sdk.cb().onError(_sdk, err, ofErr);
    }

    // 结束本次评测：停止所有模块，清掉它们的THIS，下一次评测才能开始
    private void end(SDKError err) {
        // Set first, so events caused by the quit calls below are ignored by trigger.
        _done = true;
        for (IHandler<?> h : _handlers) {
            try {
                // A throwing quit is logged and skipped so the remaining handlers still stop.
                h.quit();
            } catch (Exception e) {
                LogBuffer.ONE.e(TAG, "quit " + h, e);
            }
        }
        // Cost is the milliseconds from construction to end.
        _uploadLogBean.setCost(System.currentTimeMillis() - _startTime);
        if (err != null) {
            // Example: the wrapped offline error gives eID "Device:-1", while eMsg holds the full
            // toString including the cause message.
            _uploadLogBean.seteID(err.category + ":" + err.errno);
            _uploadLogBean.seteMsg(String.valueOf(err));
        }
        // The log is written before the SDK and Store are torn down; upload failures are only
        // logged and never stop the cleanup.
        uploadLog();
        _sdk.quit();
        if (Store.THIS != null) {
            Store.THIS.clear();
            Store.THIS = null;
        }
        OnlinePriv.THIS = null;
        OnlineHTTP.THIS = null;
        OfflineEval.THIS = null;
        VoiceSource.THIS = null;
    }

    private void uploadLog() {
        String url = _sdk.getUploadUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // The file name carries the start time, so each run writes its own file in the cache
            // directory.
            File file = new File(_sdk.get_cxt().getCacheDir(), "oraleval-" + _startTime + ".json");
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(JsonParseUtil.object2Json(_uploadLogBean).getBytes("UTF-8"));
            } finally {
                // Closed in finally even when serialising or writing throws.
                out.close();
            }
            SubmitLogDataUtils.submit(file, url);
        } catch (Exception e) {
            LogBuffer.ONE.e(TAG, "upload log", e);
        }
    }

    // 音量：一包PCM的均方根，按分贝折算到0-100
    static int volume(byte[] pcm) {
        double sum = 0;
        // Reads little-endian signed 16-bit samples; an odd trailing byte is ignored, and an empty
        // packet yields 0.
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        double rms = n == 0 ? 0 : Math.sqrt(sum / n);
        // Decibels relative to 1 are scaled so that 90 dB maps to 100. Example: rms 1000 gives 60
        // dB, 60*100/90 = 66.7, returned as 66; full scale 32767 gives about 90.3 dB, capped at
        // 100; rms below 1 returns 0.
        return rms < 1 ? 0 : (int) Math.min(100, 20 * Math.log10(rms) * 100 / 90);
    }
}
