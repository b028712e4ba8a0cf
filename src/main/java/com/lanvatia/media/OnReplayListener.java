/*
 * Callback for replay failures, receiving an int code and an ErrorCode message object.
 */
package com.lanvatia.media;

import com.lanvatia.cube.util.constant.ErrorCode;

/**
 * 回放回调
 */
public interface OnReplayListener {
    void onError(int what, ErrorCode.ErrorMsg errorMsg);
}
