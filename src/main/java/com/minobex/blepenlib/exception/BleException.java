/*
 * A plain value, not a Throwable, pairing a failure code with its text. Only the text has a
 * getter, while toString shows both.
 */
package com.minobex.blepenlib.exception;

// BLE操作失败的原因
public class BleException {
    private final int mCode;
    private final String mDescription;

    public BleException(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "BleException{code=" + mCode + ", description='" + mDescription + "'}";
    }
}
