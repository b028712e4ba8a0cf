/*
 * Runs one online evaluation session over a non-blocking TCP socket, driven by an EasyFlow state
 * machine that steps through dnsing, connecting, starting, sendingVoice and gettingResult, with
 * every failure event finishing in stopped. Each state's entry handler starts one network step and
 * queues a delayed message on the Android handler. The message processor polls that step (DNS
 * lookup, connect, start response, voice writes, stop response) and either fires the next event or
 * reschedules itself. Context holds the socket, the partial read and write buffers and the
 * timeouts shared across polls. An external eGetResult ends voice upload, and entering stopped
 * reports either the error or the result to Arbitrator.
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
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Attribute;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Request;
import com.altemex.edu.oraleval.sdk.sep15.privprotocol.Response;
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.OnlineHostAddressPool;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.Store;
import com.altemex.edu.oraleval.sdk.sep15.utils.SyncExecutor;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Constructing an instance starts the session immediately. The constructor also stores the
 * instance in THIS, so the newest instance replaces any earlier one there.
 */
public class OnlinePriv  implements IHandler<OnlinePriv.ExternalEvents>
{
    /**
     * Negative codes put into SDKError for network failures, one per step: reading the stop or
     * start response, writing the stop, voice or start request, and connecting.
     */
    public static final int READ_STOP_FAIL = -6;
    public static final int READ_START_FAIL = -5;
    public static final int SEND_STOP_FAIL = -4;
    public static final int SEND_VOICE_FAIL = -3;
    public static final int SEND_START_FAIL = -2;
    public static final int CONNECT_FAIL = -1;
    public static  OnlinePriv THIS;
    final static String TAG = "OnlinePriv";

    /**
     * Every state except stopped has one success event and one failure event; failures finish in
     * stopped, and so does gotResult from gettingResult.
     */
    public enum States implements StateEnum{dnsing, connecting, starting, sendingVoice, gettingResult, stopped};
    public enum Events implements EventEnum{
         dnsFailed, dnsOK, connectFailed, connectOK, startOK, startFailed,
        sendVoiceFailed, getResult, gotResult , getResultFailed}
    /**
     * trigger acts only on eGetResult, which ends voice sending and asks for the result.
     */
    public enum ExternalEvents{eGetResult}
    /**
     * Handler what-codes. Each poll message reschedules itself with sendEmptyMessageDelayed until
     * its step finishes or times out.
     */
    static final int    MSG_STOP = 1,
            MSG_CHECK_DNS = 2,
            MSG_CHECK_CONNECT = 3;
    static final int
            MSG_CHECK_START = 4,
            MSG_CHECK_RESULT = 5,
            MSG_SEND_VOICE = 6,
            MSG_CONTINUE_STOP =7 ;
    /**
     * Poll delays in milliseconds, plus the factors for text-length timeouts. The start timeout is
     * 500 ms per started 10 characters, with a 1000 ms floor. The result timeout is 1000 ms per
     * started 10 characters.
     */
    static final int
            DNS_CHECK_INTERVAL = 50,
            CONNECT_CHECK_INTERVAL = 100,
            NETWORK_WRITE_INTERVAL = 350,
            NETWORK_READ_INTERVAL = 200,
            START_CHECK_MIN = 1000,
            START_CHECK_PER_10_CHARACTERS = 500,
            RESULT_CHECK_PER_10_CHARACTERS = 1000;
    /**
     * Per-session state handed to every state handler: the socket and address, partial send and
     * receive buffers, timeouts, and the outcome (error, result text and URLs) that the stopped
     * handler reports.
     */
    static class Context extends StatefulContext {
        /**
         * Marker stored as the result in async-recognition mode in place of the server's result
         * value.
         */
        static final String AsyncResult_Code = "AsyncResult_Code";
        /**
         * Initial size and growth unit for the response body buffer; see readBody.
         */
        static final int RECV_BODY_STEP = 4096;
        /**
         * A host made only of digits and dots, at least four characters long, is wrapped directly
         * in the constructor instead of on a resolver thread.
         */
        static Pattern IP4 = Pattern.compile("([0-9.]+){4}");
        /**
         * Filled either in the constructor or later by the resolver thread, and read from handler
         * messages, so it must be a concurrent map. It holds at most the one host.
         */
        final ConcurrentHashMap<String, InetSocketAddress> _addr = new ConcurrentHashMap<>(1);
        /**
         * _lastSendBB is the packet being written, _lastRecvHead the 8-byte response head, and
         * _lastRecvBody the growing body. All three survive between polls, so partial I/O resumes
         * where it stopped.
         */
        ByteBuffer _lastSendBB = ByteBuffer.allocate(1200),
                _lastRecvBody=null,
                _lastRecvHead=ByteBuffer.wrap(new byte[8]);
        /**
         * _lastSendBBDone is true when nothing in _lastSendBB is left to write. _voiceLeft records
         * that a voice packet was still unfinished when stopping began.
         */
        boolean _lastSendBBDone = true, _voiceLeft;
        /**
         * _nextOpusIdx is the next opus pack to send. startTimeout starts at the floor and may be
         * raised by toStart; stopTimeout is set only in toStart.
         */
        int _nextOpusIdx, startTimeout = START_CHECK_MIN,stopTimeout;
        SDKError lastError;

        /**
         * True once an external eGetResult has arrived; the MSG_SEND_VOICE poll then hands over to
         * gettingResult.
         */
        public boolean isNeedResult() {
            return _needResult;
        }

        private boolean _needResult;

        public boolean isAsyncRecog() {
            return isAsyncRecog;
        }

        public void setIsAsyncRecog(boolean isAsyncRecog) {
            this.isAsyncRecog = isAsyncRecog;
        }

        /**
         * Chooses STOP_ASYNC over STOP when toStop builds the stop request.
         */
        private boolean isAsyncRecog = false;
        public int getSocket_timeout() {
            return socket_timeout;
        }

        public void setSocket_timeout(int socket_timeout) {
            this.socket_timeout = socket_timeout;
        }

        /**
         * Zero means unset. A non-zero value replaces the text-length stop timeout in toStart and
         * is compared against elapsed poll milliseconds.
         */
        private int socket_timeout = 0;

        /**
         * A non-literal host is wrapped on a new thread, because building an InetSocketAddress
         * from a name performs a blocking lookup. The map stays empty until the thread finishes,
         * which the DNS poll watches for. A name that cannot be resolved is stored as an
         * unresolved address.
         */
        Context(final String host, final int port) {
            super("cOnlinePriv");
            if (IP4.matcher(host).matches()) {
                _addr.put(host, new InetSocketAddress(host, port));
                return;
            }

            (new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        _addr.put(host, new InetSocketAddress(host, port));
                    } catch (Exception e) {
                        LogBuffer.ONE.e(TAG, "resolve dns", e);
                    }
                }
            })).start();
        }

        public SDKError getLastError() {
            return lastError;
        }

        public void setLastError(SDKError lastError) {
            this.lastError = lastError;
        }

        /**
         * Returns the textual IP of the first stored address, or null while the map is empty. An
         * unresolved address has no InetAddress, so the call throws; the exception is swallowed
         * and null is returned as well, which the DNS poll treats as not yet resolved.
         */
        String resolvedDns() {
            String hostStr = null;
            try {
                if (_addr.size() > 0) {
                    for (InetSocketAddress ia : _addr.values()) {
                        InetAddress ad = ia.getAddress();
                        hostStr = ad.getHostAddress();
                        break;
                    }

                }
            } catch (Exception e) {
            }
            return hostStr;
        }


        /**
         * Makes one non-blocking write and reports whether the buffer is now fully drained. On
         * false the caller must retry later with the same buffer.
         */
        public static boolean tryFullWrite(ByteChannel sc, ByteBuffer bb) throws IOException {
            int wn = sc.write(bb);
            if (wn > 0)
                LogBuffer.ONE.i(TAG, "wrote " + wn + " bytes to network as required " + bb.limit());
            return bb.limit() == bb.position();
        }
        /**
         * Makes one non-blocking read and reports whether the buffer is now full. A buffer that is
         * already full reads nothing and still returns true, which lets a head completed in an
         * earlier poll be reused.
         */
        public  boolean tryFullRead(ByteChannel sc, ByteBuffer bb) throws IOException {
            int read = sc.read(bb);
           if (read > 0)
                LogBuffer.ONE.i(TAG, "read " + read + " bytes from network");
            return bb.limit() == bb.position();
        }

        /**
         * Reads bodyLen bytes into _lastRecvBody, starting with up to 4096 bytes and doubling
         * whenever the buffer fills short of bodyLen. For 10000 bytes it fills 4096, grows to
         * 8192, then to 10000, and returns true only when that last buffer is full. A partial read
         * returns false and keeps the buffer for the next poll. A zero length gives an empty
         * buffer that counts as full at once.
         */
        private boolean readBody(int bodyLen) throws IOException {
            if (bodyLen < 0)
                throw new IOException("invalid body length " + bodyLen);
            if (_lastRecvBody == null)
                _lastRecvBody = ByteBuffer.allocate(Math.min(bodyLen, RECV_BODY_STEP));
            while (tryFullRead(_sc, _lastRecvBody)) {
                if (_lastRecvBody.capacity() >= bodyLen)
                    return true;
                // Copies what was read so far into the larger buffer and leaves its position after
                // the copied bytes, so the next read appends. The long arithmetic keeps capacity
                // times two from overflowing int.
                ByteBuffer grown = ByteBuffer.allocate((int) Math.min((long) bodyLen, _lastRecvBody.capacity() * 2L));
                _lastRecvBody.flip();
                grown.put(_lastRecvBody);
                _lastRecvBody = grown;
            }
            return false;
        }

        /**
         * Both timeout checks are strict. With startTimeout 1500 and 200 ms polls, counts 0 to 7
         * give at most 1400 and retry, and count 8 gives 1600 and times out.
         */
        boolean isStartTimeout(int time) {
            return time > startTimeout;
        }

        boolean isStopTimeout(int time) {
            return time > stopTimeout;
        }



        /**
         * Feeds the saved head and body into a fresh Response on every poll. It returns null both
         * when the read is incomplete and when it is done, so callers tell the two apart by the
         * Response's FillDone. The buffers are kept after success.
         */
        SDKError toReadStopResponse(Response r) {

            try {

                if (tryFullRead(_sc, _lastRecvHead)) {
                    // The body length is read from the Response only after the head is set, so the
                    // head must be complete first.
                    r.setHead(_lastRecvHead.array());
                    if (readBody(r.BodyLen)) {
                        r.setBody(_lastRecvBody.array());
                        return null;
                    }
                }

            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, READ_STOP_FAIL, e);
            }
            return null;

        }

        /**
         * Works like toReadStopResponse, but once a full response is parsed it clears the head and
         * drops the body, so the stop response is read into fresh buffers.
         */
        SDKError toReadStartResponse(Response r) {

            try {

                if (tryFullRead(_sc, _lastRecvHead)) {
                    r.setHead(_lastRecvHead.array());
                    if (readBody(r.BodyLen)) {
                        r.setBody(_lastRecvBody.array());
                        _lastRecvHead.clear();
                        _lastRecvBody = null;
                        return null;
                    }
                }

            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, READ_START_FAIL, e);
            }
            return null;

        }

        /**
         * Finishes any half-written packet, then fills each new packet with as many queued opus
         * packs as fit and writes it, stopping at the first write that doesn't drain. The pack
         * count is re-read each round, so packs added between polls go out on later calls. Returns
         * a SEND_VOICE_FAIL error on any exception, otherwise null.
         */
        SDKError toSendVoice() {

            try {
                if (!_lastSendBBDone)
                    _lastSendBBDone = tryFullWrite(_sc, _lastSendBB);
                // Payload cap per packet. A pack goes in only while strictly more room remains
                // than its size, so with 100-byte packs 11 fit and 82 bytes stay unused.
                int maxVoicePerPack = 1182;
                while (_lastSendBBDone && _nextOpusIdx < Store.THIS.opus.packCount()) {
                    int remainRoom = maxVoicePerPack;
                    _lastSendBB.clear();
                    // Writes the head first with a placeholder body length; setFinalBodyLen fills
                    // in the real length once the packs and the tail are in.
                    Request.putVoiceHeadButLeaveBodyLengthUnknown(_lastSendBB);
                    while (_nextOpusIdx < Store.THIS.opus.packCount()) {
                        byte[] bp = Store.THIS.opus.get(_nextOpusIdx, Store.Consumer.onlinePriv);
                        if (remainRoom > bp.length) {
                            _lastSendBB.put(bp);
                            remainRoom -= bp.length;
                            ++_nextOpusIdx;
                        } else
                            break;
                    }
                    Request.putVoiceTail(_lastSendBB);
                    Request.setFinalBodyLen(_lastSendBB);
                    // Flips the buffer so the write covers exactly the bytes put into the packet.
                    _lastSendBB.flip();
                    _lastSendBBDone = tryFullWrite(_sc, _lastSendBB);
                }
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, SEND_VOICE_FAIL, e);
            }
            return null;
        }

        /**
         * Ends voice sending. If the current packet still has bytes left, it only sets _voiceLeft.
         * Otherwise it marks the send slot as not done with no buffer, which signals toStop to
         * build the stop request.
         */
        void stopSendVoice() {
            _voiceLeft = !_lastSendBBDone; //发送缓冲满时语音包没写完：toStop先写完语音，再写停止请求
            if (_voiceLeft)
                return;
            _lastSendBBDone = false;
            _lastSendBB = null;
        }
        /**
         * Called from gettingResult and then by MSG_CONTINUE_STOP until it returns true. It first
         * drains leftover voice, which also sends any further queued packs, then builds the stop
         * request once and writes it. It returns true only when the stop request is fully written.
         * Failures are thrown as SDKErrorException carrying either the voice error or
         * SEND_STOP_FAIL.
         */
        boolean toStop() throws SDKErrorException {
            if (_voiceLeft) {
                SDKError err = toSendVoice();
                if (err != null)
                    throw new SDKErrorException(err);
                stopSendVoice();
                if (_voiceLeft)
                    return false;
            }
            // This is true only once the stop request has been fully written, because
            // stopSendVoice set it false before the request was built.
            if(_lastSendBBDone)
                return  true;
            try {
                if(_lastSendBB == null) {
                    _lastSendBB = isAsyncRecog?ByteBuffer.wrap(new Request(Request.STOP_ASYNC, new HashSet(1)).ToBytes()):
                            ByteBuffer.wrap(new Request(Request.STOP, new HashSet(1)).ToBytes());
                }
                // After a short write, the remainder stays in _lastSendBB for the next call.
                int written = _sc.write(_lastSendBB);
                if (_lastSendBB.hasRemaining()) {
                    LogBuffer.ONE.w(TAG, "short wrote for stop:" + written);
                    _lastSendBBDone = false;
                } else
                    _lastSendBBDone = true;
            } catch (Exception e) {
                throw new SDKErrorException(new SDKError(SDKError.Category.Network, SEND_STOP_FAIL, e));
            }
            return _lastSendBBDone;
        }

        /**
         * Sends the start request in a single write, then sets the start and result poll timeouts
         * from the text length. A short write is reported as SEND_START_FAIL rather than resumed.
         */
        SDKError toStart(String devInfo, String deviceID,String uid, String id, String appKey, String text, String type, String ip, int port) {
            Set<Attribute> attrs = new HashSet(10);
            attrs.add(new Attribute(2, "opus"));
            attrs.add(new Attribute(19, devInfo));
            attrs.add(new Attribute(18, deviceID));
            // Without a uid, the device ID is sent under the same attribute.
            if (uid != null){
                attrs.add(new Attribute(12,uid));
            }else {
                attrs.add(new Attribute(12,deviceID));
            }
            attrs.add(new Attribute(29, "1"));
            attrs.add(new Attribute(24, text));
            attrs.add(new Attribute(25, type));
            attrs.add(new Attribute(28, id));
            attrs.add(new Attribute(-38, ip + ":" + port));
            for (Attribute a : attrs)
                LogBuffer.ONE.i(TAG, String.format("%x:%s", a.Code, a.Value));

            // Added after the logging loop, so the app key, which may carry the secret, stays out
            // of the log.
            attrs.add(new Attribute(13, appKey));

            try {
                byte[] bss = new Request(Request.START, attrs).ToBytes();
                int written = _sc.write(ByteBuffer.wrap(bss));
                if (written != bss.length) {
                    return new SDKError(SDKError.Category.Network, SEND_START_FAIL, new RuntimeException("short write for start:" + written));
                }
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, SEND_START_FAIL, e);
            }

            // Rounds the length up to whole tens. 25 characters give 3 × 500 = 1500 ms, which
            // beats the 1000 ms floor; 5 characters give 500, so the floor stays.
            final int filecheck = (text.length() + 9) / 10 * START_CHECK_PER_10_CHARACTERS;
            if (filecheck > startTimeout)
                startTimeout = filecheck;

            //超时优先用socket_timeout，未设置时按文本长度计算
            if(socket_timeout != 0) {
                stopTimeout = socket_timeout;
            }else {
                // The same 25 characters give 3000 ms to wait for the stop response.
                stopTimeout = (text.length() + 9) / 10 * RESULT_CHECK_PER_10_CHARACTERS;
            }
            return null;
        }

        /**
         * Opens a non-blocking channel and begins connecting to the first stored address. The
         * connect usually completes later, which MSG_CHECK_CONNECT polls for through isConnected.
         */
        SDKError toConnect() {
            try {
                _sc = SocketChannel.open();
                _sc.configureBlocking(false);
                for (SocketAddress ia : _addr.values()) {
                    _sc.connect(ia);
                    break;
                }
            } catch (Exception e) {
                return new SDKError(SDKError.Category.Network, CONNECT_FAIL, e);
            }
            return null;
        }

        /**
         * finishConnect returns false while the connection is pending and throws if it failed; the
         * poll turns the exception into connectFailed.
         */
        boolean isConnected() throws IOException {
            return _sc.finishConnect();
        }


        /**
         * Created by toConnect and shared by every read and write; null after deinit.
         */
        SocketChannel _sc;

        public void needResult(boolean needResult) {
            _needResult = needResult;
        }

        /**
         * Closes the socket, ignoring close errors, and clears it, so a second call does nothing.
         */
        public void deinit() {
            if (null != _sc) {
                try {
                    _sc.close();
                } catch (Exception e) {
                }
                _sc = null;
            }
        }

        /**
         * Result text from a successful stop response. If it is null and no error is set either,
         * the stopped handler reports an unknown error.
         */
        private String _result;

        void setResult(String result) {
            _result = result;
        }

        String getResult() {
            return _result;
        }
        /**
         * Audio URL taken from a successful start response and passed on in the success report.
         */
        private String _mp3URL;
        public void setURL(String _mp3URL) {
            this._mp3URL = _mp3URL;
        }
        public String getURL() {
            return _mp3URL;
        }

        public String getResultURL() {
            return _resultURL;
        }
        public void setResultURL(String resultURL) {
            this._resultURL = resultURL;
        }
        private String _resultURL;
    }


    /**
     * _adrH runs all poll messages. Once _adrHStopped is set, the processor drops every message it
     * receives.
     */
    Handler _adrH;
    Context _cxt;
    EasyFlow<Context> _sm;
    boolean _adrHStopped = false;
    /**
     * Retry counters for the DNS, connect, start and result polls. Each is multiplied by its poll
     * interval to give elapsed milliseconds.
     */
    int _dnsCheckTime = 0,
            _connectCheckTime = 0,
            _startCheckTime = 0,
            _stopCheckTime = 0;
   //本地鉴权是否有新端口
    private boolean k_port_ok = false;

    /**
     * Copied from the config. It makes the stop report carry AsyncResult_Code, keeps the result
     * URL from the start response, and makes late external events report exCancel.
     */
    private  boolean isAsyncRecognize = false;

    /**
     * Builds the handler, the context and the flow, then starts the flow, so dnsing and every
     * later step begin during construction. If the context cannot be built, a Device error -1003
     * is reported and no flow is started.
     */
    public OnlinePriv(final ISDK parent, final String host, final int port,boolean k_port_ok) {
        Log.i(TAG, "new " + getClass().getSimpleName() + "@ t" + Thread.currentThread().getId());
        LogBuffer.ONE.i(TAG,"host : "  + host + " port : " + port);
        Arbitrator.THIS.getUploadLogBean().setHost(host + ":" +port);
        _host = host;
        _port = port;
        this.k_port_ok = k_port_ok;
        this.isAsyncRecognize= parent.getCfg().isAsyncRecognize();
        THIS = this;
        // One MessageProcessor serves every poll message. An exception inside it is logged, and
        // that message's poll is not rescheduled.
        _adrH = parent.newHandler(
                getClass().getSimpleName(),
                new MessageProcessor() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (_adrHStopped) {
                            LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
                            return;
                        }
                        try {
                            switch (msg.what) {
                                case MSG_CHECK_DNS:
                                    // Allows up to 20 retries 50 ms apart, about one second after
                                    // the first check, before reporting a resolve timeout.
                                    if (_cxt.resolvedDns() == null) {
                                        if (_dnsCheckTime < 20) {
                                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_DNS, DNS_CHECK_INTERVAL);
                                            ++_dnsCheckTime;
                                        } else {
                                            _cxt.setLastError(new SDKError(SDKError.Category.Network, CONNECT_FAIL, new RuntimeException("resolve domain timeout")));
                                            _cxt.trigger(Events.dnsFailed);
                                        }
                                    } else {
                                        _cxt.trigger(Events.dnsOK);
                                    }
                                    break;
                                case MSG_CHECK_CONNECT:
                                    boolean connected = false;
                                    try {
                                        connected = _cxt.isConnected();
                                    } catch (Exception e) {
                                        _cxt.setLastError(new SDKError(SDKError.Category.Network, CONNECT_FAIL, e));
                                        _cxt.trigger(Events.connectFailed);
                                        return;
                                    }
                                    if (connected) {

                                        _cxt.trigger(Events.connectOK);
                                    } else {
                                        // Compares elapsed poll time with the configured connect
                                        // timeout. With 3000 ms, retries continue until the
                                        // counter reaches 30.
                                        if (_connectCheckTime * CONNECT_CHECK_INTERVAL < parent.getCfg().getConnectTimeout()) {
                                            ++_connectCheckTime;
                                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_CHECK_INTERVAL);
                                        } else {
                                            _cxt.setLastError( new SDKError(SDKError.Category.Network, CONNECT_FAIL, new RuntimeException("connect timeout " + _connectCheckTime * CONNECT_CHECK_INTERVAL)));
                                            _cxt.trigger(Events.connectFailed);
                                        }
                                    }
                                    break;
                                case MSG_SEND_VOICE:
                                    // Each poll sends whatever is queued. Once needResult is set,
                                    // the poll hands over to gettingResult instead of
                                    // rescheduling.
                                    SDKError err = _cxt.toSendVoice();
                                    if (err!=null) {
                                        _cxt.setLastError(err);
                                        _cxt.trigger(Events.sendVoiceFailed);
                                    } else if (_cxt.isNeedResult()) {
                                        _cxt.trigger(Events.getResult);
                                    } else {
                                        _adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, NETWORK_WRITE_INTERVAL);

                                    }
                                    break;
                                case MSG_CONTINUE_STOP:
                                    // Retries the stop write every 200 ms until it is fully
                                    // written. If toStop throws, the outer catch logs it and no
                                    // further retry is queued.
                                    if (!_cxt.toStop()) {
                                        _adrH.sendEmptyMessageDelayed(MSG_CONTINUE_STOP, NETWORK_READ_INTERVAL);
                                    }

                                    break;
                                case MSG_CHECK_RESULT:
                                    // Waits while a start-response check is still queued, because
                                    // both reads share the head and body buffers.
                                    if (_adrH.hasMessages(MSG_CHECK_START)) {
                                        _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
                                        break;
                                    }


                                    // A new Response on each poll; toReadStopResponse refills it
                                    // from the saved buffers.
                                    Response r = new Response();
                                    SDKError sdkError = _cxt.toReadStopResponse(r);
                                    if (sdkError != null) {
                                        _cxt.setLastError(sdkError);
                                        _cxt.trigger(Events.getResultFailed);
                                    }
                                    if (r.FillDone) {
                                        if (r.Code == 0)
                                        {
                                            _cxt.setResult(r.Value);
                                            if (isAsyncRecognize){ //异步识别
                                                _cxt.setResult(Context.AsyncResult_Code);
                                            }
                                            _cxt.trigger(Events.gotResult);
                                        }
                                        else {
                                            _cxt.setLastError( new SDKError(SDKError.Category.Server, r.Code, new RuntimeException("stop response error, code:" + r.Code)));
                                            _cxt.trigger(Events.getResultFailed);

                                        }
                                    } else {
                                         // With the 3000 ms stop timeout for 25 characters, polls
                                         // continue until the counter reaches 16, that is 3200 ms.
                                         if (_cxt.isStopTimeout(_stopCheckTime * NETWORK_READ_INTERVAL)) {
                                            _cxt.setLastError( new SDKError(SDKError.Category.Network, READ_STOP_FAIL, new RuntimeException("stop timeout in " + _stopCheckTime * NETWORK_READ_INTERVAL)));
                                            _cxt.trigger(Events.getResultFailed);
                                        } else {
                                            ++_stopCheckTime;
                                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
                                        }
                                    }
                                    break;
                                // Fires the same getResult event that eGetResult fires.
                                case MSG_STOP:
                                    _cxt.trigger(Events.getResult);
                                    break;
                                case MSG_CHECK_START:
                                    Response startResponse = new Response();
                                    SDKError startError = _cxt.toReadStartResponse(startResponse);
                                    if (startError!=null) {
                                        _cxt.setLastError(startError);
                                        _cxt.trigger(Events.startFailed);
                                    }
                                    else if(startResponse.FillDone) {
                                        if (startResponse.Code != 0) {
                                            // This one server code is reported under Unknown_word
                                            // with -2001. Any other non-zero code becomes a Server
                                            // error carrying that code.
                                            if(startResponse.Code == 57350) {
                                                _cxt.setLastError(new SDKError(SDKError.Category.Unknown_word, -2001, new RuntimeException("start response error, code:" + startResponse.Code)));
                                            }else {
                                                _cxt.setLastError(new SDKError(SDKError.Category.Server, startResponse.Code, new RuntimeException("start response error, code:" + startResponse.Code)));
                                            }
                                            _cxt.trigger(Events.startFailed);
                                        } else {
                                            // The audio URL is kept in every mode, the result URL
                                            // only in async mode; both go into the success report.
                                            _cxt.setURL(startResponse.getMp3URL());
                                            if(isAsyncRecognize){
                                                _cxt.setResultURL(startResponse.getResultURL());
                                            }
                                            _cxt.trigger(Events.startOK);
                                        }
                                    } else {
                                        if (_cxt.isStartTimeout(_startCheckTime * NETWORK_READ_INTERVAL)) {
                                            _cxt.setLastError(new SDKError(SDKError.Category.Network, READ_START_FAIL, new RuntimeException("start timeout in " + _startCheckTime * NETWORK_READ_INTERVAL)));
                                            _cxt.trigger(Events.startFailed);
                                        } else {
                                            ++_startCheckTime;
                                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_START, NETWORK_READ_INTERVAL);
                                        }
                                    }

                                    break;
                                default:
                                    LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                                    break;
                            }
                        } catch (Exception e) {
                            LogBuffer.ONE.e(TAG, "process message " + msg.what, e);
                        }
                    }
                });

        try {
            _cxt = new Context(_host, _port);
            _cxt.setIsAsyncRecog(this.isAsyncRecognize);
            _cxt.setSocket_timeout(parent.getCfg().getSocket_timeout());
        } catch (Exception e) {
            SDKError sdkError = new SDKError(SDKError.Category.Device,-1003, e);
            HashMap<String,Object> param = Utils.getParam(sdkError,"error");
            Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlinePrivError_other, param);
            return;
        }
        // The nested transit calls follow the order of the steps: each state has a single way
        // forward and a failure event that finishes in stopped.
        _sm = FlowBuilder.from(States.dnsing).transit(
                FlowBuilder.on(Events.dnsOK).to(States.connecting).transit(
                        FlowBuilder.on(Events.connectOK).to(States.starting).transit(
                                FlowBuilder.on(Events.startOK).to(States.sendingVoice).transit(
                                        FlowBuilder.on(Events.getResult).to(States.gettingResult).transit(
                                                FlowBuilder.on(Events.gotResult).finish(States.stopped),
                                                FlowBuilder.on(Events.getResultFailed).finish(States.stopped)),
                                        FlowBuilder.on(Events.sendVoiceFailed).finish(States.stopped)),
                                FlowBuilder.on(Events.startFailed).finish(States.stopped)),
                        FlowBuilder.on(Events.connectFailed).finish(States.stopped)),
                FlowBuilder.on(Events.dnsFailed).finish(States.stopped));


        // Fires dnsOK at once for a literal or already-resolved host; otherwise the DNS poll takes
        // over.
        _sm.whenEnter(
                States.dnsing,
                new ContextHandler<Context>() {
                    @Override
                    public void call(Context context) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.dnsing.toString());
                        String res = context.resolvedDns();
                        if (null != res) {
                            context.trigger(Events.dnsOK);
                        } else {
                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_DNS, DNS_CHECK_INTERVAL);
                        }
                    }
                });

        _sm.whenEnter(
                States.connecting,
                new ContextHandler<Context>() {
                    @Override
                    public void call(Context context) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.connecting.toString());
                        // On success, the connect check starts 100 ms later and repeats until the
                        // configured connect timeout.
                        SDKError sdkError = context.toConnect();
                        if (sdkError != null) {
                            context.setLastError(sdkError);
                            context.trigger(Events.connectFailed);
                        } else {

                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_CONNECT, CONNECT_CHECK_INTERVAL);
                        }
                    }
                });

        _sm.whenEnter(
                States.starting,
                new ContextHandler<Context>() {
                    @Override
                    public void call(Context context) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.starting.toString());
                        // Logs *** in place of a non-empty secret and an empty string otherwise.
                        LogBuffer.ONE.d(TAG, "SM>>INFO : host-> " +  _host + ":" + _port  +  " deviceID-> " +  parent.getDeviceID() +  " appkey-> "+ parent.getCfg().getAppKey() + " secret-> " + (TextUtils.isEmpty(parent.getCfg().getSecret()) ? "" : "***")  +  " type-> " + parent.getCfg().getServiceType());
                        // A fresh session ID is sent with the start request and recorded in the
                        // upload log.
                        String sid = UUID.randomUUID().toString();
                        Arbitrator.THIS.getUploadLogBean().setSID(sid);
                        String appKey = parent.getCfg().getAppKey();
                        if(!TextUtils.isEmpty(parent.getCfg().getSecret())) //secret不为空时附加到appKey后
                            appKey += "@" + parent.getCfg().getSecret();
                        SDKError sdkError = context.toStart(parent.getDeviceInfo(), parent.getDeviceID(),parent.getCfg().getUid(),sid,appKey,parent.getCfg().getOralText(),parent.getCfg().getServiceType(),_host,_port);
                        if (sdkError!=null) {
                            context.setLastError(sdkError);
                            context.trigger(Events.startFailed);
                        } else {
                            // The first start-response check runs after 200 ms.
                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_START, NETWORK_READ_INTERVAL);
                        }
                    }
                });

        _sm.whenEnter(States.sendingVoice,
                new ContextHandler<Context>() {
                    @Override
                    public void call(Context context) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.sendingVoice.toString());
                        // Sending begins on the first MSG_SEND_VOICE poll 350 ms later and repeats
                        // at that interval until getResult.
                        _adrH.sendEmptyMessageDelayed(MSG_SEND_VOICE, NETWORK_WRITE_INTERVAL);
                    }
                });

        _sm.whenEnter(
                States.gettingResult,
                new ContextHandler<Context>() {
                    @Override
                    public void call(Context context) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.gettingResult.toString());
                        // Removes the pending voice poll so it cannot run after stopSendVoice
                        // below drops the send buffer. Queued voice is then flushed once more
                        // before stopping.
                        _adrH.removeMessages(MSG_SEND_VOICE);
                        SDKError err = context.toSendVoice();
                        if (err != null) {
                            context.setLastError(err);
                            context.trigger(Events.getResultFailed);
                            return;
                        }
                        context.stopSendVoice();
                        try {
                            // The result poll is queued even if the stop request is still being
                            // written, so the two run side by side.
                            if (!context.toStop()) {
                                _adrH.sendEmptyMessageDelayed(MSG_CONTINUE_STOP, NETWORK_READ_INTERVAL);
                            }
                            _adrH.sendEmptyMessageDelayed(MSG_CHECK_RESULT, NETWORK_READ_INTERVAL);
                        } catch (Exception e) {
                            context.trigger(Events.getResultFailed);
                        }
                    }
                });
        _sm.whenEnter(
                States.stopped,
                new ContextHandler<Context>()
                {
                    @Override
                    public void call(Context context) throws Exception {
                        LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());
                        // Marks the handler stopped first, so any poll still queued is dropped.
                        _adrHStopped = true;
                        if (null != context.lastError) {
                            LogBuffer.ONE.e(TAG, "error:" + context.lastError, context.lastError.exp);
                            HashMap<String,Object> param = Utils.getParam(context.lastError,"error");
                            String dns= context.resolvedDns();
                            param.put("dns", dns);

                            // In OnlineCH mode the port flag is the k_port_ok passed in. Otherwise
                            // it is true only when this session's port differs from the pool's
                            // current port.
                            boolean port_k = false;
                            if(parent.getCfg().getOralEvalMode() == OralEvalEnum.OnlineCH) {
                                port_k = k_port_ok;
                            }else if( port == OnlineHostAddressPool.CURRENT_PORT(parent.getCfg().getOralEvalMode() == OralEvalEnum.OnlineCH )) {
                                    port_k = false;
                            }else {
                                    port_k = true;
                            }

                            param.put("port", port_k);
                            // The failure event that reached stopped picks the report: DNS,
                            // connect, or any other.
                            if (context.getLastEvent().equals(Events.dnsFailed)) {
                                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlinePrivError_dns, param);
                            }else if( context.getLastEvent().equals(Events.connectFailed)){
                                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlinePrivError_conn, param);
                            }else {
                                Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlinePrivError_other, param);
                            }

                        } else {
                             // With no error and no result, this is reported as an unknown network
                             // error -1.
                             if (context.getResult() == null) {
                                 LogBuffer.ONE.e(TAG, "nor error neither result");
                                 SDKError sdkError = new SDKError(SDKError.Category.Network, -1,new RuntimeException("unknown"));
                                 HashMap<String,Object> param = Utils.getParam(sdkError,"error");
                                 Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlinePrivError_other, param);
                             } else {
                                 LogBuffer.ONE.i(TAG, "result:" + context.getResult());
                                 // The success report carries the result plus the audio URL, the
                                 // result URL, the resolved IP and the port flag.
                                 HashMap<String,Object> map = Utils.getParam(context.getResult(), "result");
                                 String mpurl=context.getURL();
                                 String resultURL = context.getResultURL();
                                 map.put("url",mpurl);
                                 map.put("online_result_url",resultURL);
                                 String dns=context.resolvedDns();
                                 //最底层的dns IP也给上层
                                 map.put("dns",dns);

                                 boolean port_k = false;
                                 if(parent.getCfg().getOralEvalMode() == OralEvalEnum.OnlineCH) {
                                     port_k = k_port_ok;
                                 }else if( port == OnlineHostAddressPool.CURRENT_PORT(parent.getCfg().getOralEvalMode() == OralEvalEnum.OnlineCH )) {
                                     port_k = false;
                                 }else {
                                     port_k = true;
                                 }

                                 map.put("port",port_k);
                                 Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOnlinePrivResult, map);
                             }
                        }
                    }
                });
        _sm.executor(new SyncExecutor(parent));
        // Starting enters dnsing and runs its entry handler.
        _sm.start(_cxt);
    }

    /**
     * Once stopped, external events are ignored; in async mode the caller is told through an
     * exCancel report carrying a -1 network error. Otherwise eGetResult sets needResult, which the
     * voice poll also checks, and fires getResult through safeTrigger.
     */
    @Override
    public void trigger(ExternalEvents event, HashMap<String, Object> param) {
        if (_adrHStopped) {
            LogBuffer.ONE.i(TAG, "ignore evternal event:" + event);
                if(isAsyncRecognize){
                        SDKError sdkError = new SDKError(SDKError.Category.Network, -1, new RuntimeException("connect timeout " + _connectCheckTime * CONNECT_CHECK_INTERVAL));
                        HashMap<String,Object> errorParam = Utils.getParam(sdkError,"error");
                        Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exCancel,errorParam);
                    }
            return;
        }

        LogBuffer.ONE.i(TAG, "to handle evternal event:" + event);

        if (ExternalEvents.eGetResult.equals(event)) {
            _cxt.needResult(true);
            _cxt.safeTrigger(Events.getResult);
        } else {
            LogBuffer.ONE.w(TAG, "unhandled event:" + event);
        }
    }


    /**
     * Stops message handling and closes the socket. quit fires no flow event itself, so the
     * stopped handler does not report anything.
     */
    @Override
    public void quit() {
        _adrHStopped = true;
        _cxt.deinit();
    }

    /**
     * Used for the connection address, the start request and logging.
     */
    private String _host;
    private int _port;

}
