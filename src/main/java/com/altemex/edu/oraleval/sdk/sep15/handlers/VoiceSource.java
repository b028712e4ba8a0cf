/*
 * Captures 16-bit mono PCM in fixed 200 ms packs of 6400 bytes, from a caller-supplied InputStream
 * or, when none is given, from the microphone at 16 kHz through AudioRecord. An EasyFlow state
 * machine runs the capture, driven by messages on a handler that the parent creates. Each pack is
 * sent to Arbitrator as voice or Opus data, together with the audio session id. When VAD is
 * enabled, the packs also feed a UniVadnn detector that can end capture early. Stopping releases
 * the source and reports either the recorded error or the end reason to Arbitrator.
 */
package com.altemex.edu.oraleval.sdk.sep15.handlers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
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
import com.altemex.edu.oraleval.sdk.sep15.utils.LogBuffer;
import com.altemex.edu.oraleval.sdk.sep15.utils.SDKErrorException;
import com.altemex.edu.oraleval.sdk.sep15.utils.SyncExecutor;
import com.altemex.edu.oraleval.sdk.sep15.utils.Utils;
import com.altemex.jni.UniVadnn;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class VoiceSource implements IHandler<VoiceSource.Events> {

    public static int AUDIO_INTERVAL = 200;
    /**
     * 200 ms × 32000 bytes/s / 1000 = 6400 bytes, which is 16000 samples/s × 2 bytes mono. Neither
     * field is final, and PCM_PACK_LEN is computed once at class init, so a later change to
     * AUDIO_INTERVAL does not resize packs or EMPTY.
     */
    public static int PCM_PACK_LEN = AUDIO_INTERVAL * 32000 / 1000;

    public enum States implements StateEnum {endpoint, initialized, reading, stopped}

    static final String TAG = "VoiceSource";

    static final int MSG_READ = 1;
    static final int MSG_START = 2;


    /**
     * Holds the capture source and its failure counters. init decides whether _is or _ar is used,
     * and read and deinit follow the same choice.
     */
    static class Context extends StatefulContext {

        AudioRecord _ar;
        InputStream _is;
        SDKError _lastError;
        long _lastReadDoneTime;

        private IOralEvalSDK.EndReason _endReason = IOralEvalSDK.EndReason.UserAction;

        /**
         * Zeros that pad the unfilled tail of a pack after end of stream or a failed recorder
         * read. It is sized when the class loads.
         */
        static final byte[] EMPTY = new byte[PCM_PACK_LEN];

        Context() {
            super("c" + VoiceSource.class.getSimpleName());
        }

        /**
         * Stays -1 for a custom stream or when the reflective lookup fails; it is forwarded with
         * every pack.
         */
        int _audioSessionId = -1;

        /**
         * Returns null on success, or a Device -1001 error for any exception raised while opening
         * the recorder. A non-null stream is used as given. The 32000-byte recorder buffer holds
         * one second of audio.
         */
        SDKError init(InputStream is) {
            if (is != null) {
                _is = is;
            } else {
                try {
                    _ar = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, 16000, AudioFormat.CHANNEL_IN_MONO
                            , AudioFormat.ENCODING_PCM_16BIT, 32000);
                    // Checks the state up to twice with 50 ms sleeps, so at most 100 ms. If the
                    // recorder is still uninitialized, startRecording is still called, and its
                    // exception becomes the -1001 error.
                    for (int i = 2; i > 0; i--) {
                        if (_ar.getState() != AudioRecord.STATE_INITIALIZED) {
                            Thread.sleep(50);
                        } else {
                            break;
                        }
                    }
                    _ar.startRecording();

                    _audioSessionId = -1;

                    // The session id is read by reflection only on API 16 and above. A failure is
                    // only logged.
                    if (Build.VERSION.SDK_INT >= 16) {
                        try {
                            if (_ar != null) {
                                _audioSessionId = (Integer) _ar.getClass().getDeclaredMethod("getAudioSessionId").invoke(_ar);
                            }
                        } catch (Exception e) {
                            LogBuffer.ONE.e(TAG, "getting audio session id", e);
                        }
                    }
                } catch (IllegalStateException e) {
                    return new SDKError(SDKError.Category.Device, -1001, e);
                } catch (Exception e) {
                    return new SDKError(SDKError.Category.Device, -1001, e);
                }
            }
            return null;
        }

        /**
         * Each read call that yields only zero bytes, including a failed read, decrements the
         * first counter until any non-zero data sets it to -1. Five such calls raise an error.
         * readFailedCheckCount is never reset, so the third failed read over the context's life
         * throws, and the first two only log.
         */
        int allZeroAudioDataCheckCount = 5;
        int readFailedCheckCount = 3;


        /**
         * Fills dest completely; returns true when the custom input stream has ended.
         */
        boolean read(byte[] dest) throws SDKErrorException {
            // reads is the number of bytes still missing, and each read writes at offset
            // dest.length - reads. Example: for a 6400-byte pack, a first read of 4000 leaves
            // reads at 2400, and the next read starts at offset 4000.
            int reads = dest.length;
            while (reads > 0) {
                int read = 0;
                if (_is != null) {
                    try {
                        read = _is.read(dest, dest.length - reads, reads);
                    } catch (IOException e) {
                        throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1002, e));
                    }

                    // The zero-padded pack is kept, and true tells the caller to forward it and
                    // then stop. _lastReadDoneTime is not updated on this path.
                    if (read <= 0) {
                        LogBuffer.ONE.i(TAG, "input voice stream ended with read return " + read);
                        System.arraycopy(EMPTY,0, dest, dest.length - reads, reads);
                        return true;
                    }
                } else {
                    try {
                        read = _ar.read(dest, dest.length - reads, reads);

                        if (read <= 0) {
                            if (readFailedCheckCount > 0) {
                                readFailedCheckCount--;
                            }
                            if (readFailedCheckCount <= 0) {
                                throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, new RuntimeException("read returns " + read)));
                            }else {
                                LogBuffer.ONE.w(TAG, "read returns " + read + " time -" + readFailedCheckCount);
                            }

                            // Diagnostic logging only; it does not change control flow.
                            if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                                int aiState = _ar.getState();
                                LogBuffer.ONE.w(TAG, "audio record status:" + aiState);
                                int aiRState = _ar.getRecordingState();
                                LogBuffer.ONE.w(TAG, "is audio recording?" + (aiRState == AudioRecord.RECORDSTATE_RECORDING));
                            }

                            // reads is not reduced after a failed read, so the loop reads again
                            // into the same offset and overwrites this padding.
                            System.arraycopy(EMPTY,0, dest, dest.length - reads, reads);
                        }

                        // a microphone delivering only zeros in the first reads is treated as a device failure
                        if (allZeroAudioDataCheckCount > 0) {
                            boolean allZero = true;
                            for (int i = dest.length - reads; i < dest.length - reads + read; i++) {
                                if (dest[i] != 0) {
                                    allZero = false;
                                    break;
                                }
                            }

                            if (allZero) {
                                allZeroAudioDataCheckCount--;
                                if (allZeroAudioDataCheckCount == 0) {
                                    throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, new RuntimeException("all zero data from microphone")));
                                }
                            } else {
                                allZeroAudioDataCheckCount = -1;
                            }
                        }

                    } catch (SDKErrorException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new SDKErrorException(new SDKError(SDKError.Category.Device, -1001, e));
                    }
                }
                // Clamped so that a negative error code never increases the number of missing
                // bytes.
                reads -= Math.max(read, 0);
            }

            _lastReadDoneTime = System.currentTimeMillis();
            return false;
        }

        /**
         * Returns the wait before the next read so that reads run about every AUDIO_INTERVAL,
         * starting 10 ms early. Example: a read finished 50 ms ago gives 200 - 50 - 10 = 140. One
         * finished over 200 ms ago gives 0.
         */
        int getAudioProcessDelay() {
            long now = System.currentTimeMillis();
            long period = now - _lastReadDoneTime;
            if (period > AUDIO_INTERVAL) {
                return 0;
            } else {
                return (int) (AUDIO_INTERVAL - period - 10);
            }
        }

        /**
         * Closes whichever source init opened and ignores exceptions. The fields are nulled, so
         * calling it again, as the stopped handler and quit both do, does nothing more.
         */
        void deinit() {
            if (_is != null) {
                try {
                    _is.close();
                } catch (Exception e) {
                }
                _is = null;
            } else {
                if (_ar != null) {
                    try {
                        _ar.stop();
                    } catch (Exception e) {
                    }
                    try {
                        _ar.release();
                    } catch (Exception e) {
                    }
                    _ar = null;
                }
            }
        }

        /**
         * The default UserAction remains when stop arrives through trigger.
         */
        public void setEndReason(IOralEvalSDK.EndReason endReason) {
            _endReason = endReason;
        }
    }

    public enum Events implements EventEnum {

        initOk, initFail, readTick, readFail, stop

    }

    Context _cxt;
    EasyFlow<Context> _sm;


    /**
     * _adrHStopped is set when the stopped state is entered or quit runs. After that, handler
     * messages and trigger calls are dropped.
     */
    Handler _adrH;
    boolean _adrHStopped = false;

    /**
     * Set by each constructor to the newest instance. The reading handler reads isOpusStream
     * through it.
     */
    static public VoiceSource THIS;
    UniVadnn _vadnn;
    boolean isAfter = false;

    /**
     * Builds the handler, context and flow, and registers the enter handlers. It then posts
     * MSG_START, so the flow starts, and init runs, when the handler processes that message rather
     * than inside the constructor.
     */
    public VoiceSource(final ISDK parent, final InputStream isCustom, boolean isOpusStream) {


        Log.i(TAG, "new " + this.getClass().getSimpleName() + "@ t"
                + Thread.currentThread().getId() + " VadAfterMs = " + parent.getCfg().getVadAfterMs() + " VadBeforeMs = " + parent.getCfg().getVadBeforeMs());

        THIS = this;
        this.isOpusStream = isOpusStream;
        // Exceptions raised by transitions are logged here and not propagated.
        _adrH = parent.newHandler(this.getClass().getSimpleName(), new MessageProcessor() {
            @Override
            public void handleMessage(Message msg) {
                if (_adrHStopped) {
                    LogBuffer.ONE.w(TAG, "received message " + msg.what + " after handler stopped");
                    return;
                }
                try {
                    switch (msg.what) {
                        case MSG_READ:
                            _cxt.trigger(Events.readTick);
                            break;
                        case MSG_START:
                            _sm.start(true, _cxt);
                            break;
                        default:
                            LogBuffer.ONE.e(TAG, "unknown msg " + msg.what);
                            break;
                    }
                } catch (Exception e) {
                    LogBuffer.ONE.e(TAG,
                            "process message " + msg.what
                            , e);
                }
            }
        });

        _cxt = new Context();

        // From endpoint, initOk goes to initialized and initFail goes to stopped. From
        // initialized, readTick goes to reading. From reading, readTick goes back to initialized
        // and readFail goes to stopped. stop finishes the flow from any of the three.
        _sm = FlowBuilder.from(States.endpoint).transit(
                FlowBuilder.on(Events.initOk).to(States.initialized).transit(
                        FlowBuilder.on(Events.readTick).to(States.reading).transit(
                                FlowBuilder.on(Events.readTick).to(States.initialized)
                                , FlowBuilder.on(Events.stop).finish(States.stopped)
                                , FlowBuilder.on(Events.readFail).finish(States.stopped))
                        , FlowBuilder.on(Events.stop).finish(States.stopped))
                , FlowBuilder.on(Events.initFail).finish(States.stopped)
                , FlowBuilder.on(Events.stop).finish(States.stopped)
        );

        _sm.whenEnter(States.endpoint, new ContextHandler<Context>() {
            @Override
            public void call(Context cxt) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.endpoint.toString());
                // The result of init picks initOk or initFail. A failure keeps its error for the
                // stopped handler to report.
                SDKError error = cxt.init(isCustom);
                if (error != null) {
                    cxt._lastError = error;
                    cxt.trigger(Events.initFail);
                } else {
                    cxt.trigger(Events.initOk);
                }


                // A VAD instance is created only when enabled in config, using the before and
                // after times and two options from config. end_time starts as the before time,
                // raised to at least 1000 ms.
                if (parent.getCfg().isVadEnable()) {
                    _vadnn = new UniVadnn(parent.get_cxt().getApplicationContext(), parent.getCfg().getVadBeforeMs(), parent.getCfg().getVadAfterMs());
                    _vadnn.uniVadSetOption(4, parent.getCfg().getLowEnergy());
                    _vadnn.uniVadSetOption(5, parent.getCfg().getLowEnergyPenalty());
                    end_time = parent.getCfg().getVadBeforeMs();
                    if (end_time < 1000) {
                        end_time = 1000;
                    }
                    isAfter = false;
                    no_voice_time = 0;
                }
            }
        });

        _sm.whenEnter(States.initialized, new ContextHandler<Context>() {
            @Override
            public void call(Context cxt) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.initialized.toString());
                // After initOk, _lastReadDoneTime is still 0, so the first delay is 0.
                _adrH.sendEmptyMessageDelayed(MSG_READ, cxt.getAudioProcessDelay());
            }
        });

        _sm.whenEnter(States.stopped, new ContextHandler<Context>() {
            @Override
            public void call(Context cxt) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.stopped.toString());
                // Setting this first makes the MSG_READ already posted by the reading handler be
                // dropped when it arrives.
                _adrHStopped = true;
                // The VAD is not released here; quit releases it.
                cxt.deinit();
                if (cxt._lastError != null) {
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exVoiceSourceError, Utils.getParam(cxt._lastError, "error"));
                } else {
                    Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exVoiceSourceEnd, Utils.getParam(cxt._endReason, "reason"));
                }
            }
        });

        _sm.whenEnter(States.reading, new ContextHandler<Context>() {
            @Override
            public void call(Context cxt) throws Exception {
                LogBuffer.ONE.d(TAG, "SM>>" + States.reading.toString());

                try {
                    // Reads one pack, then posts an immediate MSG_READ. That message returns the
                    // flow to initialized, which schedules the next paced read.
                    byte[] readBuff = new byte[PCM_PACK_LEN];
                    boolean isEnd = cxt.read(readBuff);
                    _adrH.sendEmptyMessage(MSG_READ);
                    // The two branches differ only in the event sent, exOpusData or exVoiceData.
                    // The final zero-padded pack is forwarded before stopping with InputStreamEnd.
                    if (THIS.isOpusStream) {
                        HashMap<String, Object> params = Utils.getParam(readBuff, "voiceData");
                        params.put("audioSessionId", _cxt._audioSessionId);
                        Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exOpusData, params);
                        if (isEnd) {
                            _cxt.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            cxt.trigger(Events.stop);
                            return;
                        }
                    } else {
                        HashMap<String, Object> params = Utils.getParam(readBuff, "voiceData");
                        params.put("audioSessionId", _cxt._audioSessionId);
                        Arbitrator.THIS.trigger(Arbitrator.ExternalEvents.exVoiceData, params);
                        if (isEnd) {
                            _cxt.setEndReason(IOralEvalSDK.EndReason.InputStreamEnd);
                            cxt.trigger(Events.stop);
                            return;
                        }
                    }


                    // feed the pack to the VAD in 320-byte frames
                    if (_vadnn != null) {
                        // 6400 / 320 = 20 frames per pack. Each frame is 160 samples, or 10 ms at
                        // 16 kHz. The loop condition feeds only whole frames.
                        for (int i = 0; (i + 1) * 320 <= PCM_PACK_LEN; i++) {
                            byte[] data = new byte[320];
                            System.arraycopy(readBuff, i * 320, data, 0, 320);
                            int vad = _vadnn.deal(data);
                            Log.d(TAG, String.valueOf(vad));
                            // In the before phase, the result 1001 stops with NoVoice, and a
                            // negative result switches to the after phase with its time clamped to
                            // 20–6000 ms. In the after phase, any positive result stops with
                            // VoiceEnd.
                            if (!isAfter) {
                                if (vad == 1001) {
                                    _cxt.setEndReason(IOralEvalSDK.EndReason.NoVoice);
                                    LogBuffer.ONE.d(TAG, "SM>>" + IOralEvalSDK.EndReason.NoVoice.name());
                                    cxt.trigger(Events.stop);
                                    return;
                                }
                                if (vad < 0) {
                                    isAfter = true;
                                    VoiceSource.this.isEnd = false;
                                    no_voice_time = 0;
                                    end_time = parent.getCfg().getVadAfterMs();
                                    if (end_time > 6000) {
                                        end_time = 6000;
                                    }
                                    if (end_time < 20) {
                                        end_time = 20;
                                    }
                                }
                            } else {

                                if (vad > 0) {
                                    _cxt.setEndReason(IOralEvalSDK.EndReason.VoiceEnd);
                                    LogBuffer.ONE.d(TAG, "SM>>" + IOralEvalSDK.EndReason.VoiceEnd.name());
                                    cxt.trigger(Events.stop);
                                    return;
                                }
                            }
                        }
                    }
                } catch (SDKErrorException e) {
                    // The error is kept, and readFail, valid only from reading, finishes the flow
                    // so the stopped handler reports it.
                    cxt._lastError = e.sdkError();
                    cxt.trigger(Events.readFail);
                    LogBuffer.ONE.e(TAG, "reading", e.sdkError().exp);
                }
            }
        });

        // Set before MSG_START is posted, so the flow's handlers run on the parent's SyncExecutor
        // from the very start.
        _sm.executor(new SyncExecutor(parent));
        _adrH.sendEmptyMessage(MSG_START);
    }

    boolean isEnd = false;

    private int end_time = 2000;
    private int no_voice_time = 0;
    boolean isOpusStream;

    /**
     * Only stop is acted on; other events are ignored, and everything is ignored once the handler
     * has stopped.
     */
    @Override
    public void trigger(Events event, HashMap<String, Object> params) {
        if (_adrHStopped) {
            return;
        }
        if (event.equals(Events.stop)) {
            LogBuffer.ONE.i("LJ", "VoiceSource stop");
            _cxt.safeTrigger(Events.stop);
        }
    }


    /**
     * Marks the handler stopped and releases the audio source and the VAD. It does not move the
     * flow to stopped or notify Arbitrator.
     */
    @Override
    public void quit() {
        LogBuffer.ONE.i(TAG, "quit " + TAG);
        _adrHStopped = true;
        _cxt.deinit();
        if (_vadnn != null) {
            _vadnn.release();
            _vadnn = null;
        }
    }
}
