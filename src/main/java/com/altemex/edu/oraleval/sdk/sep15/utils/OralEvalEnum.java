/*
 * Two languages, each carrying the locale-style code that getMode returns.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

// 评测语种，mode 作为 "Language" 发给服务器
public enum OralEvalEnum {
    OnlineUS("en_US"),
    OnlineCH("zh_CN");

    private final String mode;

    OralEvalEnum(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
