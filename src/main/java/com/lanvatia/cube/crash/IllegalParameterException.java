/*
 * An IllegalArgumentException that also carries an ErrorCode message, so a handler can report the
 * structured error and not just the text.
 */
package com.lanvatia.cube.crash;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 参数非法
 */
public class IllegalParameterException extends IllegalArgumentException {
    private final ErrorCode.ErrorMsg errorMsg;

    public IllegalParameterException(String message, ErrorCode.ErrorMsg errorMsg) {
        super(message);
        this.errorMsg = errorMsg;
    }

    public ErrorCode.ErrorMsg getErrorMsg() {
        return errorMsg;
    }
}
