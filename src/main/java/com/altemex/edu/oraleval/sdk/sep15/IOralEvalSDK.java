/*
 * Defines the contract for one evaluation session. The caller drives it with stop, cancel and
 * join. The session reports back through ICallback: first recording start, volume and encoded
 * audio, then the end of recording. After that it delivers exactly one of a scored result, a
 * cancel or an error. getLog returns whatever log text the session kept.
 */
package com.altemex.edu.oraleval.sdk.sep15;

/**
 * 一次口语评测：由 OralEvalSDKFactory.start 创建，录音、发送、评分，结果通过 ICallback 返回
 */
public interface IOralEvalSDK {

    // 录音结束的原因
    enum EndReason {UserAction, InputStreamEnd, NoVoice, VoiceEnd}

    // 离线评测的错误
    enum OfflineSDKError {NOERROR, WRONG_STATE, TIMEOUT}

    interface ICallback {
        // 开始录音，audioId为录音的AudioSessionId
        void onStart(IOralEvalSDK who, int audioId);

        // 音量 0-100
        void onVolume(IOralEvalSDK who, int volume);

        // 编码后的声音：每帧前有2字节（小端）的长度
        void onOpusData(IOralEvalSDK who, byte[] data, int offset, int len);

        // 录音结束，开始评分
        void onStopRecord(IOralEvalSDK who, EndReason reason);

        // 评分结果
        void onStop(IOralEvalSDK who, String result, boolean isOffline, String url, EndReason reason);

        void onCancel(IOralEvalSDK who);

        void onError(IOralEvalSDK who, SDKError err, OfflineSDKError ofErr);
    }

    // 结束录音并评分
    void stop();

    // 取消，不返回结果
    void cancel();

    // 等待本次评测结束
    void join();

    String getLog();
}
