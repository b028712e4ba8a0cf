/*
 * A checked exception wrapping an SDKError. Its message is the error's string form and its cause
 * is the error's exp, so error must not be null.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import com.altemex.edu.oraleval.sdk.sep15.SDKError;

public class SDKErrorException extends Exception {
    private final SDKError _error;

    public SDKErrorException(SDKError error) {
        super(String.valueOf(error), error.exp);
        _error = error;
    }

    public SDKError sdkError() {
        return _error;
    }
}
