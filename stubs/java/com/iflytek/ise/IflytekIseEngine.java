// Stand-in for the iFlytek speech-evaluation cloud SDK, which can't be had: only what ljLanguageEvaluator's iFlytek
// evaluator calls, on the plain engine shared by the three vendors (standin.ise.PlainIseEngine).
package com.iflytek.ise;

import android.content.Context;

import standin.ise.PlainIseEngine;

public class IflytekIseEngine extends PlainIseEngine {
    public IflytekIseEngine(Context context, String appKey, String secretKey) {
        super("iflytek", context, appKey, secretKey);
    }
}
