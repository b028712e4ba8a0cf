/*
 * Runs one online evaluation session over HTTP: it opens a connection, uploads recorded voice
 * packets from Store.THIS.opus in batches, asks the server to stop, polls for the result and
 * reports either a result or an SDKError to Arbitrator. An EasyFlow state machine holds the phases
 * (connecting, sendingVoice, gettingResult, stopped), and its enter handlers schedule delayed
 * messages on _adrH. The handler polls the Http worker through Context and fires the next event.
 * Context is the shared state: the worker, send position, timeouts, last error and result. The
 * constructor starts the session, trigger(eGetResult) ends the upload, and quit() shuts it down.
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

import com.altemex.edu.oraleval.sdk.sep15.SDKError;
import com.altemex.edu.oraleval.sdk.sep15.intf.IHandler;
import com.altemex.edu.oraleval.sdk.sep15.intf.ISDK;
import com.altemex.edu.oraleval.sdk.sep15.intf.MessageProcessor;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.threads.Http;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.SyncExecutor;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;
import com.altemex.edu.oraleval.sdk.sep15.utils.http.HttpConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class OnlineHTTP implements IHandler<OnlineHTTP.ExternalEvents> {
    static final String TAG = "OnlineHttp";
    /**
     * Codes stored in SDKError: CONNECT_FAIL for connect errors and connect timeouts, READ_FAIL
     * for bad HTTP codes, missing results and exceptions while handling messages, SEND_FAIL for
     * upload failures, STOP_TIMEOUT when no result arrives in time.
     */
    public static final int CONNECT_FAIL = -7;
    public static final int READ_FAIL = -8;
    public static final int SEND_FAIL = -9;
    public static final int STOP_TIMEOUT = -10;

    //----------internal state machine---------
    public static OnlineHTTP THIS;

    /**
     * Created in the constructor and shared by the message handler and the state machine
     * callbacks; it owns the Http worker and all per-session data.
     */
    Context _cxt;

    /**
     * Set by quit() and on entering stopped; once true, the handler drops every message and
     * trigger() ignores every event, so delayed messages still queued have no effect.
     */
    boolean _adrHStopped = false;

    //adaptor of working threads to network
    static final int MSG_STOP = 1;
    static final int MSG_CHECK_CONNECT = 3;
    /**
     * Connect polling period in ms; _connectCheckTime counts polls. With a 3000 ms connect
     * timeout, polls at 100..3000 ms reschedule (counts 0..29 give 0..2900 < 3000), and the poll
     * at 3100 ms sees 3000 and fails.
     */
    static final int CONNECT_CHECK_INTERVAL = 100;
    int _connectCheckTime = 0;
    static final int MSG_CHECK_RESULT = 5;
    int _stopCheckTime = 0;
    static final int MSG_SEND_VOICE = 6;
    Handler _adrH;
    /**
     * Result wait in ms granted for each started block of 10 characters of oral text; see
     * toConnect.
     */
    static final int RESULT_CHECK_PER_10_CHARACTERS = 1000;
    /**
     * Result polling period in ms; also the unit that _stopCheckTime is multiplied by to get
     * elapsed wait.
     */
    static final int NETWORK_READ_INTERVAL = 200;
    /**
     * Delay in ms between upload batches while in sendingVoice.
     */
    static final int NETWORK_WRITE_INTERVAL = 350;

    public enum ExternalEvents {
        eGetResult
    }

    /**
     * Only eGetResult is acted on. Setting needResult matters even when safeTrigger cannot move
     * the machine (for example while still connecting): the send loop reads the flag and fires
     * getResult after its next successful upload.
     */
    @Override
    public void trigger(ExternalEvents evt, HashMap<String, Object> param) {
        if (_adrHStopped) return;

        LogBuffer.ONE.i(TAG, "to handle external event:" + evt);

        if (ExternalEvents.eGetResult.equals(evt))
        {
            _cxt.needResult(true);
            _cxt.safeTrigger(Events.getResult);
        }
        else
        {
            LogBuffer.ONE.w(TAG, "unhandled event:" + evt);
        }
    }

    /**
     * Sets the stop flag before tearing down the worker so that any message delivered afterwards
     * is dropped instead of calling into a Context whose _http is null.
     */
    @Override
    public void quit() {
        _adrHStopped = true;
        _cxt.deinit();
    }

    /**
     * Builds the message handler, then the Context, then the flow with its enter handlers, and
     * finally starts the flow, which enters connecting and begins the connection.
     */
    public OnlineHTTP(final ISDK sdk, final String host) {
        //Log
        Log.i(TAG,"new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        LogBuffer.ONE.i(TAG, "host : " + host);
        // The host and later the session id are recorded in the upload log bean held by
        // Arbitrator.
        Arbitrator.THIS.getUploadLogBean().setHost(host);

        // Publishes the most recently constructed instance through the static field.
        THIS = this;

        //create the handler for adaptor to this state machine through
        _adrH = sdk.newHandler(getClass().getSimpleName(), new MessageProcessor() {
            @Override
            public void handleMessage(Message msg) {
                // Messages scheduled before the session stopped can still arrive; they are logged
                // and ignored.
                if (_adrHStopped) {
                    LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
                    return;
                }

                // Any exception thrown while handling a message is reported to Arbitrator as a
                // Network READ_FAIL error.
                try {
                    switch (msg.what) {
                        case MSG_STOP: {
                            // Fires getResult directly with trigger, not safeTrigger, and without
                            // setting needResult.
                            _cxt.trigger(Events.getResult);
                        }
                        break;
                        case MSG_CHECK_CONNECT: {
                            boolean conned = true;
                            try {
                                // An IOException from the worker ends the session at once as a
                                // connect failure rather than waiting for the timeout.
                                conned = _cxt.isConnected();
                            } catch (Exception en) {
                                _cxt.setLastError(new SDKError(SDKError.Category.Network,
                                        CONNECT_FAIL, en));
                                _cxt.trigger(Events.connectFailed);
                                break;
                            }

                            if (conned) {
                                _cxt.trigger(Events.connectOK);
                            } else {
                                if (_connectCheckTime * CONNECT_CHECK_INTERVAL < sdk.getCfg().getConnectTimeout()) {
                                    _connectCheckTime++;
                                    _adrH.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_CHECK_INTERVAL);
                                } else {
                                    _cxt.setLastError(new SDKError(SDKError.Category.Network,
                                            CONNECT_FAIL, new RuntimeException("connect timeout " +
                                            _connectCheckTime * CONNECT_CHECK_INTERVAL)));
                                    _cxt.trigger(Events.connectFailed);
                                }
                            }
                        }
                        break;
                        case MSG_CHECK_RESULT: {
                            // tryFetchResult returns true for an error as well as a result, so
                            // both route through gotResult; the stopped handler then checks
                            // lastError first.
                            if (_cxt.tryFetchResult()) {
                                _cxt.trigger(Events.gotResult);
                            } else {
                                // Elapsed wait is _stopCheckTime * 200 ms. With stopTimeout 3000,
                                // the poll where the count is 16 sees 3200 > 3000 and fails, which
                                // is 3400 ms after gettingResult was entered.
                                if (_cxt.isStopTimeout(_stopCheckTime * NETWORK_READ_INTERVAL)) {
                                    _cxt.setLastError(new SDKError(SDKError.Category.Network,
                                            STOP_TIMEOUT, new RuntimeException("stop timeout in "
                                            + _stopCheckTime * NETWORK_READ_INTERVAL)));
                                    _cxt.trigger(Events.getResultFailed);
                                } else {
                                    _stopCheckTime++;
                                    _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
                                }
                            }
                        }
                        break;
                        case MSG_SEND_VOICE: {
                            // An exception reported by the worker in its result map stops the
                            // upload before any further packets are sent.
                            final SDKError lastErr = _cxt.hasError();
                            if (null != lastErr) {
                                _cxt.setLastError(lastErr);
                                _cxt.trigger(Events.sendVoiceFailed);
                                break;
                            }

                            // Uploads every packet added since the previous batch; once needResult
                            // is set, a successful upload moves the machine on, otherwise the loop
                            // reschedules itself.
                            final SDKError err = _cxt.toSendVoice();
                            if (null == err) {
                                if (_cxt.isNeedResult())
                                    _cxt.trigger(Events.getResult);
                                else
                                    _adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, NETWORK_WRITE_INTERVAL);
                            } else {
                                _cxt.setLastError(err);
                                _cxt.trigger(Events.sendVoiceFailed);
                            }
                        }
                        break;
                        default:
                            LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG, "process message " + msg.what, e);
                    //notify arbitrator stop
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError,
                            Utils.getParam(new SDKError(SDKError.Category.Network, READ_FAIL, e), "error"));
                }

            }
        });

        //create the state machine
        try {
            // If Context cannot be built, the failure goes to Arbitrator as a Device error with
            // code -1003 and the constructor returns without creating the flow.
            _cxt = new Context();
        } catch (Exception e) {
            SDKError err = new SDKError(SDKError.Category.Device, 
                    -1003, e);
            //notify arbitrator stop
            Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError, Utils.getParam(err, "error"));
            return;
        }

        // connecting goes to sendingVoice on connectOK, sendingVoice goes to gettingResult on
        // getResult, and every failure event, plus gotResult, finishes in stopped.
        _sm = FlowBuilder.from(States.connecting)
                .transit(
                        FlowBuilder.on(Events.connectOK)
                                .to(States.sendingVoice)
                                .transit(FlowBuilder.on(Events.getResult)
                                        .to(States.gettingResult)
                                        .transit(
                                                FlowBuilder.on(Events.gotResult)
                                                        .finish(States.stopped),
                                                FlowBuilder.on(Events.getResultFailed)
                                                        .finish(States.stopped)
                                        ),
                                        FlowBuilder.on(Events.sendVoiceFailed)
                                            .finish(States.stopped)

                                ),
                        FlowBuilder.on(Events.connectFailed)
                                .finish(States.stopped)
                                )
                ;

        _sm
                .whenEnter(States.connecting, new ContextHandler<Context>() {
                    @Override
                    public void call(Context cxt) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.connecting.toString());

                        // A fresh random session id for each connection attempt, logged and sent
                        // to the server through the connection.
                        final String sid = UUID.randomUUID().toString();
                        Arbitrator.THIS.getUploadLogBean().setSID(sid);


                        // The app key carries the secret after an "@" only when a secret is
                        // configured.
                        String appkey = TextUtils.isEmpty(sdk.getCfg().getSecret()) ?
                                    sdk.getCfg().getAppKey() : sdk.getCfg().getAppKey() + "@" + sdk.getCfg().getSecret();

                        final SDKError err = cxt.toConnect(host,
                                sdk.getDeviceInfo(),
                                sdk.getDeviceID(),
                                sdk.getCfg().getUid(),
                                sid,
                                appkey,
                                sdk.getCfg().getOralText(),
                                sdk.getCfg().getServiceType(),
                                sdk.getCfg().getHost_ip(),
                                sdk.getCfg().getSocket_timeout(),
                                sdk.getCfg().getOralEvalMode());
                        // On success the connection is confirmed by polling MSG_CHECK_CONNECT;
                        // toConnect only returns an error for exceptions raised while setting up.
                        if (err == null) {
                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_CHECK_INTERVAL);
                        } else {
                            cxt.setLastError(err);
                            cxt.trigger(Events.connectFailed);
                        }
                    }
                });

        _sm
                .whenEnter(States.sendingVoice, new ContextHandler<Context>() {
                    @Override
                    public void call(Context cxt) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.sendingVoice.toString());

                        // The first batch goes out one write interval after entering sendingVoice;
                        // MSG_SEND_VOICE reschedules from then on.
                        _adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, NETWORK_WRITE_INTERVAL);
                    }
                });

        _sm.whenEnter(States.gettingResult, new ContextHandler<Context>() {
                    @Override
                    public void call(Context cxt) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.gettingResult.toString());

                        //send left voice data first
                        _adrH.removeMessages(MSG_SEND_VOICE);
                        // Pending upload messages are removed first, then the remaining packets
                        // are flushed before toStop. This order keeps voice recorded after the
                        // last batch from being left out of the request.
                        final SDKError err = cxt.toSendVoice();
                        if (err != null) {
                            cxt.setLastError(err);
                            cxt.trigger(Events.getResultFailed);
                            return;
                        }
                        cxt.toStop();
                        // Result polling starts one read interval after the stop request.
                        _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
                    }
                });

        _sm.whenEnter(States.stopped, new ContextHandler<Context>() {
            @Override
            public void call(Context cxt) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());

                // Every finish path sets the stop flag here, so no later handler message or
                // external event acts on this session.
                _adrHStopped = true;

                // An error takes precedence: a stored result is not reported when lastError is
                // set.
                if (cxt.getLastError() != null)
                {
                    LogBuffer.ONE.e(TAG, "error:" + cxt.getLastError(), cxt.getLastError().exp);
                    //notify arbitrator stop
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError,
                                Utils.getParam(cxt.getLastError(), "error"));

                    return;
                }

                // Reaching stopped with neither an error nor a result is still reported to
                // Arbitrator as a Network READ_FAIL error.
                if (cxt.getResult() == null)
                {
                    LogBuffer.ONE.e(TAG, "nor error neither result");
                    //notify arbitrator stop
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpError,
                                Utils.getParam(new SDKError(SDKError.Category.Network, READ_FAIL,
                                        new RuntimeException("nor error neither result")), "error"));
                    return;
                }

                LogBuffer.ONE.i(TAG, "result:" + cxt.getResult());
                // The result is wrapped under "result" and the derived URL is added under "url"
                // before being passed to Arbitrator.
                HashMap<String, Object> r = Utils.getParam(cxt.getResult(), "result");
                r.put("url", cxt.getURL());
                //notify to arbitrator
                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlineHttpResult, r);
            }
        });

        //start the state machine
        _sm.executor(new SyncExecutor(sdk));
        _sm.start(_cxt);
    }



    public enum States implements StateEnum {
        connecting, sendingVoice, gettingResult, stopped
    }

    public enum Events implements EventEnum {
        connectFailed, connectOK,  sendVoiceFailed,
        getResult, gotResult, getResultFailed
    }
    EasyFlow<Context> _sm;

    /**
     * Per-session data for the flow: Http worker, upload position, stop timeout, needResult flag,
     * last error, result text and URL.
     */
    static class Context extends StatefulContext {
        public SDKError getLastError() {
            return lastError;
        }

        public void setLastError(SDKError lastError) {
            this.lastError = lastError;
        }

        SDKError lastError;

        Context() {
            super("cOnlineHttp");
        }

        /**
         * Strictly greater, so a wait exactly equal to stopTimeout still gets another poll.
         */
        boolean isStopTimeout(int elapsed) {
            return elapsed > stopTimeout;
        }

        int stopTimeout;
        /**
         * Index of the next packet in Store.THIS.opus to read; it advances as each packet is read,
         * so each batch starts where the previous one ended.
         */
        int _nextOpusIdx;

        SDKError toSendVoice() {
            try
            {
                // packCount is re-read on every loop pass, so packets appended while the batch is
                // built are included; with no new packets, sendVoice is called with an empty list.
                final ArrayList<byte[]> ops = new ArrayList<>(Store.THIS.opus.packCount() - _nextOpusIdx);
                for (; _nextOpusIdx < Store.THIS.opus.packCount(); ++_nextOpusIdx)
                {
                    ops.add(Store.THIS.opus.get(_nextOpusIdx, Store.Consumer.onlineHttp));
                }
                _http.sendVoice(ops);
            }
            catch (Exception e)
            {
                return new SDKError(SDKError.Category.Network, SEND_FAIL, e);
            }
            return null;
        }

        void toStop() throws SDKErrorException {
            _http.stop();
        }

        SDKError toConnect(final String host, final String DI, final String DID, final String uid,
                           final String sid, final String key, final String oralText, final String serviceType,
                           final String host_ip, final int oralTimeout, final OralEvalEnum oralEvalMode)
        {
            // Rounds the text length up to whole blocks of 10 characters at 1000 ms each, with a
            // floor of 2000 ms: 25 characters give (25+9)/10*1000 = 3000, while 5 characters give
            // 1000, raised to 2000.
            stopTimeout = (oralText.length() + 9) / 10 * RESULT_CHECK_PER_10_CHARACTERS;
            if (stopTimeout < 2 * RESULT_CHECK_PER_10_CHARACTERS)
                stopTimeout = 2 * RESULT_CHECK_PER_10_CHARACTERS;

            // With no configured socket timeout (0), the connection uses stopTimeout plus 1000 ms,
            // for example 4000 for 25 characters; a non-zero value replaces it. The same value is
            // passed as both timeout arguments.
            int finalOralTimeout = stopTimeout + 1000;
            if (oralTimeout != 0)
                finalOralTimeout = oralTimeout;

            LogBuffer.ONE.d(TAG, "SM>>" + "INFO : host-> " + host);

            try
            {
                final HttpConnection con = HttpConnection.newInstance(finalOralTimeout, finalOralTimeout,
                        TextUtils.isEmpty(uid) ? DID : uid, key, oralText, serviceType, sid, host_ip, oralEvalMode);
                // Each connect creates a new worker for the host and starts it with the prepared
                // connection.
                _http = new Http(host);
                _http.start(con);
            }
            catch (Exception e)
            {
                return new SDKError(SDKError.Category.Network, CONNECT_FAIL, e);
            }
            return null;
        }

        boolean isConnected() throws IOException {
            return _http.isConnected();
        }

        public void needResult(boolean needResult) {
            this._needResult = needResult;
        }

        public boolean isNeedResult() {
            return _needResult;
        }

        private boolean _needResult;

        /**
         * Nulling _http after quit means a second call does nothing.
         */
        public void deinit() {
            if (null != _http)
            {
                _http.quit();
                _http = null;
            }
        }

        //-----------------------------------------------------
        public SDKError hasError() {
            // Returns the SDKError the worker stored under "exception", or null when there is
            // none.
            return (SDKError) _http.getResult().get("exception");
        }

        /**
         * Checks the worker's result map in priority order: a stored exception, then an HTTP code
         * other than 200 or 0 (a missing code counts as 0), then a non-empty result. It returns
         * false only when none is present yet. For example, code 501 becomes an Unknown_word
         * error, and 404 becomes a Network error.
         */
        public boolean tryFetchResult() {
            final SDKError err = (SDKError) _http.getResult().get("exception");
            String message = (String) _http.getResult().get("error");
            String result = (String) _http.getResult().get("result");
            String url = (String) _http.getResult().get("url");
            Object cObj = _http.getResult().get("code");
            int code = cObj == null ? 0 : (Integer) cObj ;
            if (err != null) {
                setLastError(err);
                return true;
            }
            if (200 != code && 0 != code) {
                if (501 == code) {
                    setLastError(new SDKError(SDKError.Category.Unknown_word, READ_FAIL,
                            new RuntimeException("http code:" + code + " message:" + message)));
                } else {
                    setLastError(new SDKError(SDKError.Category.Network, READ_FAIL,
                            new RuntimeException("http code:" + code + " message:" + message)));
                }
                return true;
            }

            if (TextUtils.isEmpty(result)) {
                return false;
            }

            setResult(result);
            // The URL reported with the result is derived from the raw "url" entry through
            // Response.getMp3URL.
            setURL(Response.getMp3URL(url));
            return true;
        }

        public void setURL(String url) {
            this._mp3URL = url;
        }
        public String getURL() {
            return this._mp3URL;
        }
        private String _mp3URL;

        void setResult(String result) {
            this._result = result;
        }

        String getResult() {
            return _result;
        }

        private String _result;

        static  Pattern IP4 = Pattern.compile("([0-9.]+){4}");

        /**
         * Created by toConnect and cleared by deinit.
         */
        Http _http;
    }

}
