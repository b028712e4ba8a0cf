/*
 * Builds the JSON for starting one run: provide type, audio format, the request from the
 * RequestWrapper, VAD settings, and the serial number when native. Audio is fixed at 16000 Hz, one
 * channel and two bytes per sample; only the container switches between mp3 and wav. The shorter
 * constructor defaults to mp3. Asking it for create params throws a JSONException.
 */
package com.lanvatia.cube.param;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.param.request.ScoreParam;
import com.lanvatia.cube.pattern.RequestWrapper;
import com.lanvatia.cube.pattern.Vad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动参数：题型与参考文本（请求）、音频格式、VAD
 */
public class CoreLaunchParam extends CoreParam {
    private final RequestWrapper wrapper;
    private final String refText;
    private final boolean mp3Enable;
    private final Vad vad;

    public CoreLaunchParam(boolean online, CoreType coreType, String refText, boolean vadEnable) {
        this(online, coreType, true, refText, vadEnable);
    }

    public CoreLaunchParam(boolean online, CoreType coreType, boolean mp3Enable, String refText, boolean vadEnable) {
        super();
        setOnline(online);
        this.wrapper = new RequestWrapper(coreType, refText);
        // Keeps the caller's text. RecordTask rewrites only the request's copy for Chinese types,
        // so this still returns the original.
        this.refText = refText;
        this.mp3Enable = mp3Enable;
        this.vad = new Vad(vadEnable);
    }

    public CoreType getCoreType() {
        return wrapper.getCoreType();
    }

    public ScoreParam getRequest() {
        return wrapper.getRequest();
    }

    public String getRefText() {
        return refText;
    }

    public boolean isVadEnable() {
        return vad.isVadEnable();
    }

    public void setVadEnable(boolean enable) {
        vad.setVadEnable(enable);
    }

    public void setVadRefDuration(long refDuration) {
        vad.setRefDuration(refDuration);
    }

    public void setClientParamsExtWordDetailsForEnPredScore(boolean extWordDetails) {
        getRequest().setClientParamsExtWordDetailsForEnPredScore(extWordDetails);
    }

    @Override
    public String getCoreLaunchParams() throws JSONException {
        JSONObject param = new JSONObject();
        param.put("coreProvideType", isOnline() ? "cloud" : "native");
        JSONObject audio = new JSONObject();
        audio.put("audioType", mp3Enable ? "mp3" : "wav");
        // For wav this is 16000 × 2 × 1 = 32 000 bytes for each second of audio.
        audio.put("sampleRate", 16000);
        audio.put("channel", 1);
        audio.put("sampleBytes", 2);
        param.put("audio", audio);
        // Serialized at call time, so changes made through getRequest before this call, such as a
        // pinyin refText, are included.
        param.put("request", getRequest().toJsonObject());
        param.put("vad", vad.toLaunchJsonObject());
        if (!isOnline()) {
            param.put("serialNumber", getSerialNumber());
        }
        return param.toString();
    }

    @Override
    public String getCoreCreateParams() throws JSONException {
        throw new JSONException("not a create param");
    }
}
