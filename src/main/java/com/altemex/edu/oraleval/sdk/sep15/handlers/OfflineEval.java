/*
 * Runs one offline evaluation through a three-state EasyFlow machine: running, waittingResult and
 * stopped. Entering running starts an Offline engine, and every 200 ms a handler on the SDK's
 * looper forwards newly recorded PCM packets to it. The eGetResult event moves the machine to
 * waittingResult, which sends the last packets, stops the engine and polls for a result every 50
 * ms. Entering stopped reports either the error or the result to Arbitrator.THIS. The _adrHStopped
 * flag, set on stop or quit, makes later messages and external events do nothing.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import au.com.ds.ef.EasyFlow;
import au.com.ds.ef.EventEnum;
import au.com.ds.ef.FlowBuilder;
import au.com.ds.ef.StateEnum;
import au.com.ds.ef.StatefulContext;
import au.com.ds.ef.call.ContextHandler;

import com.altemex.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.IHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.threads.Offline;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.SyncExecutor;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static au.com.ds.ef.FlowBuilder.on;

public class OfflineEval implements IHandler<OfflineEval.ExternalEvents> {

    public enum ExternalEvents {
        eGetResult
    }

    /**
     * Ignored once stopped. Only eGetResult is handled; it maps to the internal getResult event,
     * which the flow allows only from running.
     */
    public void trigger(ExternalEvents e, HashMap<String, Object> data) {
        if (_adrHStopped) return;
        LogBuffer.ONE.i(TAG, "to handle external event:" + e);
        if (ExternalEvents.eGetResult.equals(e)) {
            _cxt.safeTrigger(Events.getResult);
        } else {
            LogBuffer.ONE.w(TAG, "unhandled event:" + e);
        }
    }

    /**
     * The flag is set before the engine is released, so queued messages that still arrive are
     * dropped instead of reaching a null _offline.
     */
    public void quit() {
        _adrHStopped = true;
        _cxt.quit();
    }

    final static String TAG = "OfflineEngine";

    Handler _adrH;
    boolean _adrHStopped = false;
    /**
     * Points to the most recently constructed instance, because it is set first in the
     * constructor.
     */
    public static OfflineEval THIS;
    EasyFlow<Context> _sm;
    Context _cxt;


    public OfflineEval(final ISDK parent) {
        Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        THIS = this;
        _adrH = parent.newHandler(getClass().getSimpleName(), new MessageProcessor() {
            @Override
            public void handleMessage(Message msg) {
                if (_adrHStopped) {
                    LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
                    return;
                }
                switch (msg.what) {
                    // Each poll checks for an error first and then for a result, and otherwise
                    // retries while _checkTimes is above zero. With a budget of 20000 retries and
                    // a 50 ms interval, a TIMEOUT error comes after about 1000 s.
                    case MSG_CHECK_RESULT:
                        if (_cxt.checkError()) {
                            _cxt.safeTrigger(Events.error);

                        } else {
                            // checkError stores a result as a side effect, so this sees the value
                            // read in that same call.
                            if (!TextUtils.isEmpty(_cxt.getResult())) {
                                _cxt.safeTrigger(Events.gotResult);
                            } else {
                                if (_cxt._checkTimes > 0) {

                                    --_cxt._checkTimes;
                                    _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, CHECK_RESULT_INTERVAL);
                                } else {

                                    _cxt.setLastError(IOralEvalSDK.OfflineSDKError.TIMEOUT);
                                    _cxt.safeTrigger(Events.error);
                                }
                            }
                        }
                        break;
                    // Reschedules itself every 200 ms until waittingResult removes it. On an error
                    // it returns without rescheduling.
                    case MSG_SEND_VOICE:
                        if (_cxt.checkError()) {
                            _cxt.safeTrigger(Events.error);
                            return;
                        }
                        _cxt.sendVoice();
                        _adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
                        break;
                    default:
                        LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                }
            }
        });

        _cxt = new Context();
        // An error ends in stopped from either state; gotResult is accepted only in
        // waittingResult.
        _sm = FlowBuilder.from(States.running).transit(
                on(Events.error).finish(States.stopped),
                on(Events.getResult).to(States.waittingResult).transit(
                        on(Events.error).finish(States.stopped),
                        on(Events.gotResult).finish(States.stopped)
                )
        );
        // Runs when _sm.start is called and schedules the first voice send.
        _sm.whenEnter(States.running, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.running.toString());
                context.start(parent);
                _adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, 200);
            }
        });

        _sm.whenEnter(States.waittingResult, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.waittingResult.toString());
                // Pending sends are removed before the final sendVoice and stop, so no packet is
                // forwarded after the engine is stopped.
                _adrH.removeMessages(MSG_SEND_VOICE);
                context.sendVoice();
                context.stop();
                _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, CHECK_RESULT_INTERVAL);
            }
        });
        _sm.whenEnter(States.stopped, new ContextHandler<Context>() {
            @Override
            public void call(Context context) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());
                // Setting the flag first drops any messages still queued. Then an error takes
                // priority over a result, and having neither is reported as a Network error with
                // code -1.
                _adrHStopped = true;
                if (context.getLastError() != null) {
                    LogBuffer.ONE.e(TAG, "error:" + context.getLastError());
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOfflineError, Utils.getParam(context.getLastError(), "error"));
                    return;
                }
                if (context.getResult() == null) {
                    LogBuffer.ONE.e(TAG, "nor error neither result");
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOfflineError,
                            Utils.getParam(new SDKError(SDKError.Category.Network,
                                            -1,
                                            new RuntimeException("nor error neither result"))
                                    , "error"));
                    return;
                }
                LogBuffer.ONE.i(TAG, "result:" + context.getResult());
                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOfflineResult, Utils.getParam(context.getResult(), "result"));
            }
        });
        _sm.executor(new SyncExecutor(parent));
        _sm.start(_cxt);
    }

    /**
     * Holds the state of one run: the engine, the forwarding position, the polling budget, the
     * last error and the result.
     */
    static class Context extends StatefulContext {
        IOralEvalSDK.OfflineSDKError lastError;

        /**
         * Number of empty polls still allowed; it is decremented on each poll that finds neither
         * error nor result.
         */
        int _checkTimes = 20000;

        Offline _offline;
        /**
         * Index of the next PCM packet not yet forwarded. It only grows.
         */
        private int _nextPcmIdx;

        void start(ISDK parent) {
            _offline = new Offline();
            _offline.start(parent.getCfg().getServiceType(), parent.getCfg().getOralText());
        }

        void sendVoice() {
            try {
                // Fewer stored packets than already forwarded sends null instead of a list. When
                // the counts are equal, an empty list is sent.
                if (Store.THIS.pcm.packCount() - _nextPcmIdx < 0) {
                    _offline.sendVoice(null);
                    LogBuffer.ONE.e(TAG, "some unknown problem: opus is empty");
                    return;
                }

                // For example, with packCount 7 and _nextPcmIdx 4, packets 4, 5 and 6 are copied
                // and the index becomes 7.
                ArrayList<byte[]> temp = new ArrayList<>(Store.THIS.pcm.packCount() - _nextPcmIdx);
                while (_nextPcmIdx < Store.THIS.pcm.packCount()) {
                    temp.add(Store.THIS.pcm.get(_nextPcmIdx, Store.Consumer.offline));
                    _nextPcmIdx++;
                }
                _offline.sendVoice(temp);
            } catch (Exception e) {
                // Any exception forwards null. The index stays where the copying stopped, so those
                // packets are not retried.
                _offline.sendVoice(null);
                LogBuffer.ONE.e(TAG, "some unknown problem:", e);
            }
        }

        void stop() {
            _offline.stop();
        }

        void quit()

        {
            if (_offline != null) _offline.quit();
            _offline = null;
        }

        public IOralEvalSDK.OfflineSDKError getLastError() {
            return lastError;
        }

        public void setLastError(IOralEvalSDK.OfflineSDKError lastError) {
            this.lastError = lastError;
        }

        String _result;

        /**
         * An error key takes priority over a result key, and the engine's value is cast straight
         * to its type. When neither key is present, the earlier result is kept.
         */
        boolean checkError() {
            Map<String, Object> msg = _offline.getResult();
            if (msg.containsKey("error")) {
                setLastError((IOralEvalSDK.OfflineSDKError) msg.get("error"));
                return true;
            } else if (msg.containsKey("result")) {
                setResult((String) msg.get("result"));
            }
            return false;
        }

        void setResult(String s) {
            _result = s;
        }

        String getResult() {
            return _result;
        }
    }

    public enum States implements StateEnum {
        running,
        waittingResult,
        stopped
    }

    public enum Events implements EventEnum {
        error,
        getResult,
        gotResult
    }

    /**
     * Message codes for the handler from newHandler; they must differ from each other.
     */
    final static int MSG_CHECK_RESULT = 5;
    final static int MSG_SEND_VOICE = 6;
    final static int RESULT_TIMEOUT_PER_10_CHARS = 1000;
    /**
     * Poll interval in milliseconds for MSG_CHECK_RESULT.
     */
    final static int CHECK_RESULT_INTERVAL = 50;
}
