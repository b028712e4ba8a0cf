/*
 * Base for core parameter objects: the constructor captures the CoreService singleton and its
 * config, and subclasses must build the create and launch parameter strings. It also carries an
 * online flag, a serial number and a raw JSON config string that callers set.
 */
package com.lanvatia.cube.param;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreService;

import org.json.JSONException;

public abstract class CoreParam {
    protected boolean isOnline;
    protected CoreService coreService;
    protected AIConfig mConfig;
    protected String serialNumber;
    protected String jsonConfig;

    public CoreParam() {
        this.coreService = CoreService.getInstance();
        this.mConfig = this.coreService.getConfig();
    }

    public String getSerialNumber() {
        // Fetched from the service only once, and only while offline; when online it returns
        // whatever was set, possibly null.
        if (this.serialNumber == null && !isOnline()) {
            this.serialNumber = this.coreService.getSerialNumber(null);
        }
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    public boolean isOnline() {
        return this.isOnline;
    }


    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public AIConfig getConfig() {
        AIConfig result = this.mConfig;
        // Falls back to the AIConfig singleton when the service gave no config, and caches it.
        if (result == null) {
            result = AIConfig.getInstance();
            this.mConfig = result;
        }
        return result;
    }

    public void setJsonConfig(String jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    public String getJsonConfig() {
        return this.jsonConfig;
    }

    public abstract String getCoreCreateParams() throws JSONException;

    public abstract String getCoreLaunchParams() throws JSONException;
}
