/*
 * Creates evaluation sessions and configures server addresses. start builds a new session from a
 * StartConfig and a callback. setServer writes static fields that every session in the process
 * shares, so it affects any session that reads them after the call. StartConfig is a mutable set
 * of options. Its defaults select US English online evaluation with a 3000 ms connect timeout, and
 * VAD, log buffering, async recognition, offline fallback and HTTPS backup all off.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import android.content.Context;

import com.altemex.edu.oraleval.sdk.sep15.utils.OnlineHostAddressPool;
import com.altemex.edu.oraleval.sdk.sep15.utils.OralEvalEnum;

/**
 * 口语评测的入口：start 开始一次评测
 */
public class OralEvalSDKFactory {

    /**
     * Each call constructs a separate session object; nothing is cached or reused between calls.
     */
    public static IOralEvalSDK start(Context cxt, StartConfig cfg, IOralEvalSDK.ICallback cb) {
        return new OralEvalSDK(cxt, cfg, cb);
    }

    /**
     * 评测服务器：私有协议的主机与端口、备用端口，HTTPS备份的主机（"host[:port]"）
     */
    public static void setServer(String host, int port, int backupPort, String httpHost) {
        // The same host and port go to both OralEvalSDK and OnlineHostAddressPool. Both pool ports
        // (US and Chinese) receive port, so after this call CURRENT_PORT returns the same value
        // for either language.
        OralEvalSDK.SERVER = host;
        OralEvalSDK.PORT = port;
        OnlineHostAddressPool.HOST = host;
        OnlineHostAddressPool.PORT_US = port;
        OnlineHostAddressPool.PORT_CH = port;
        // backupPort and httpHost reach only the pool, not OralEvalSDK.
        OnlineHostAddressPool.PORT_BACKUP = backupPort;
        OnlineHostAddressPool.HTTP_HOST = httpHost;
    }

    /**
     * Only oralText is required at construction. Every other option has a default and a setter,
     * and no setter validates its input, so negative timeouts or null strings are stored as given.
     */
    public static class StartConfig {
        private String appKey;
        private String secret;
        private String uid;
        private String oralText;
        /**
         * The default mode is US English, whose getMode code is en_US.
         */
        private OralEvalEnum oralEvalMode = OralEvalEnum.OnlineUS;
        private String serviceType = "A";
        /**
         * Connect timeout defaults to 3000 ms. The result timeout defaults to 0, which selects the
         * text-length-based wait described on its getter.
         */
        private int connectTimeout = 3000;
        private int socket_timeout = 0;
        private String host_ip;
        private boolean bufferLog = false;
        private boolean asyncRecognize = false;
        private boolean vadEnable = false;
        private int vadBeforeMs = 3000;
        private int vadAfterMs = 1500;
        private int lowEnergy = 400;
        private int lowEnergyPenalty = 100;
        private boolean _useOfflineWhenFailedToConnectToServer = false;
        private boolean useHttpBackup = false;

        /**
         * appKey, secret and uid stay null until their setters are called.
         */
        public StartConfig(String oralText) {
            this.oralText = oralText;
        }

        public String getAppKey() {
            return appKey;
        }

        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        public String getSecret() {
            return secret;
        }

        public void setSecret(String secret) {
            this.secret = secret;
        }

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getOralText() {
            return oralText;
        }

        public void setOralText(String oralText) {
            this.oralText = oralText;
        }

        public OralEvalEnum getOralEvalMode() {
            return oralEvalMode;
        }

        public void setOralEvalMode(OralEvalEnum oralEvalMode) {
            this.oralEvalMode = oralEvalMode;
        }

        public String getServiceType() {
            return serviceType;
        }

        public void setServiceType(String serviceType) {
            this.serviceType = serviceType;
        }

        // 连接超时，毫秒
        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
        }

        // 等待结果的超时，毫秒；0为按文本长度计算
        public int getSocket_timeout() {
            return socket_timeout;
        }

        public void setSocket_timeout(int socket_timeout) {
            // No range check, so any value, including a negative one, is kept as is.
            this.socket_timeout = socket_timeout;
        }

        // HTTPS备份所用的HTTP代理 "host[:port]"
        public String getHost_ip() {
            return host_ip;
        }

        /**
         * Null by default, meaning no proxy is configured.
         */
        public void setHost_ip(String host_ip) {
            this.host_ip = host_ip;
        }

        public boolean isBufferLog() {
            return bufferLog;
        }

        public void setBufferLog(boolean bufferLog) {
            this.bufferLog = bufferLog;
        }

        public boolean isAsyncRecognize() {
            return asyncRecognize;
        }

        public void setAsyncRecognize(boolean asyncRecognize) {
            this.asyncRecognize = asyncRecognize;
        }

        public boolean isVadEnable() {
            return vadEnable;
        }

        public void setVadEnable(boolean vadEnable) {
            this.vadEnable = vadEnable;
        }

        // 开始说话之前允许的静音，毫秒
        public int getVadBeforeMs() {
            return vadBeforeMs;
        }

        public void setVadBeforeMs(int vadBeforeMs) {
            this.vadBeforeMs = vadBeforeMs;
        }

        // 说话之后多长的静音算结束，毫秒
        public int getVadAfterMs() {
            return vadAfterMs;
        }

        public void setVadAfterMs(int vadAfterMs) {
            this.vadAfterMs = vadAfterMs;
        }

        public int getLowEnergy() {
            return lowEnergy;
        }

        public void setLowEnergy(int lowEnergy) {
            this.lowEnergy = lowEnergy;
        }

        public int getLowEnergyPenalty() {
            return lowEnergyPenalty;
        }

        public void setLowEnergyPenalty(int lowEnergyPenalty) {
            this.lowEnergyPenalty = lowEnergyPenalty;
        }

        public boolean is_useOfflineWhenFailedToConnectToServer() {
            return _useOfflineWhenFailedToConnectToServer;
        }

        public void set_useOfflineWhenFailedToConnectToServer(boolean use) {
            _useOfflineWhenFailedToConnectToServer = use;
        }

        // 私有协议连不上时改用HTTPS
        public boolean isUseHttpBackup() {
            return useHttpBackup;
        }

        public void setUseHttpBackup(boolean useHttpBackup) {
            this.useHttpBackup = useHttpBackup;
        }
    }
}
