/*
 * Serializable holder for one upload log record: session and device IDs, a timestamp, a version,
 * an evaluation key, an elapsed cost, an error code and message, and a server host, each with a
 * plain getter and setter.
 */
package com.altemex.edu.oraleval.sdk.sep15.bean;

import java.io.Serializable;

/**
 * No checks and no defaults: the strings start as null and the two longs start at 0 until they are
 * set.
 */
public class UploadLogBean implements Serializable {

    private String SID;//session id
    private String DID;//设备id
    private long TS;//时间戳
    private String Ver;//版本号
    private String key;//评测关键字
    private long cost;//耗时
    /**
     * Held as a String even though it is an error code, so any code format passes through
     * unchanged.
     */
    private String eID;//错误码
    private String eMsg;//错误信息
    private String host;//服务器地址

    public String getSID() {
        return SID;
    }

    public void setSID(String SID) {
        this.SID = SID;
    }

    public String getDID() {
        return DID;
    }

    public void setDID(String DID) {
        this.DID = DID;
    }

    public long getTS() {
        return TS;
    }

    public void setTS(long TS) {
        this.TS = TS;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public String geteID() {
        return eID;
    }

    public void seteID(String eID) {
        this.eID = eID;
    }

    public String geteMsg() {
        return eMsg;
    }

    public void seteMsg(String eMsg) {
        this.eMsg = eMsg;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getVer() {
        return Ver;
    }

    public void setVer(String ver) {
        Ver = ver;
    }
}
