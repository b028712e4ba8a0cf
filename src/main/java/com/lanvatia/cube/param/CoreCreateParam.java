/*
 * Builds the JSON config used to create an engine. The constructor chosen fixes the mode: the
 * cloud one sets a server and timeouts, the native one sets a list of local resources, and both
 * set VAD. getCoreCreateParams always adds the key, provision, vad and prof sections, then either
 * a cloud block or the native resources with a serial number. Asking it for launch params throws.
 */
package com.lanvatia.cube.param;

import com.lanvatia.cube.NativeResource;
import com.lanvatia.cube.pattern.Key;
import com.lanvatia.cube.pattern.Native;
import com.lanvatia.cube.pattern.Prof;
import com.lanvatia.cube.pattern.Provision;
import com.lanvatia.cube.pattern.Vad;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 引擎创建参数：云端（服务地址与超时）或离线（本地资源），加上密钥、注册文件、VAD、日志
 */
public class CoreCreateParam extends CoreParam {
    /**
     * Set only by the cloud constructor, so it stays null in native mode; nativeResources is
     * likewise null in cloud mode.
     */
    private String serverUrl;
    private int cloudConnectTimeout;
    private int cloudServerTimeout;
    private List<NativeResource> nativeResources;
    private final Vad vad;

    public CoreCreateParam(String serverUrl, int connectTimeout, int serverTimeout, boolean vadEnable) {
        super();
        setOnline(true);
        this.serverUrl = serverUrl;
        this.cloudConnectTimeout = connectTimeout;
        this.cloudServerTimeout = serverTimeout;
        this.vad = new Vad(vadEnable);
    }

    public CoreCreateParam(List<NativeResource> nativeResources, boolean vadEnable) {
        super();
        setOnline(false);
        this.nativeResources = nativeResources;
        this.vad = new Vad(vadEnable);
    }

    /**
     * Stored as given. No conversion happens before the value goes out as connectTimeout.
     */
    public void setCloudConnectTimeout(int seconds) {
        this.cloudConnectTimeout = seconds;
    }

    public void setCloudServerTimeout(int seconds) {
        this.cloudServerTimeout = seconds;
    }

    public void setVadSpeechLowSeek(int speechLowSeek) {
        vad.setSpeechLowSeek(speechLowSeek);
    }

    public List<NativeResource> getNativeResources() {
        return nativeResources;
    }

    @Override
    public String getCoreCreateParams() throws JSONException {
        JSONObject cfg = new Key().toJsonObject();
        // Only the inner provision value is kept, not the wrapper object that Provision produces.
        cfg.put("provision", new Provision().toJsonObject().get("provision"));
        cfg.put("vad", vad.toCreateJsonObject());
        cfg.put("prof", new Prof().toJsonObject());
        if (isOnline()) {
            JSONObject cloud = new JSONObject();
            cloud.put("server", serverUrl);
            cloud.put("connectTimeout", cloudConnectTimeout);
            cloud.put("serverTimeout", cloudServerTimeout);
            cfg.put("cloud", cloud);
        } else {
            cfg.put("native", new Native(nativeResources).toJsonObject());
            // The serial number goes into the config only in native mode.
            cfg.put("serialNumber", getSerialNumber());
        }
        return cfg.toString();
    }

    @Override
    public String getCoreLaunchParams() throws JSONException {
        throw new JSONException("not a launch param");
    }
}
