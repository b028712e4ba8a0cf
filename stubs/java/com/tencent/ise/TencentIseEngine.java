// Stand-in for the Tencent speech-evaluation cloud SDK, which can't be had: only what ljLanguageEvaluator's Tencent
// evaluator calls, on the plain engine shared by the three vendors (standin.ise.PlainIseEngine).
package com.tencent.ise;

import android.content.Context;

import standin.ise.PlainIseEngine;

public class TencentIseEngine extends PlainIseEngine {
    public TencentIseEngine(Context context, String appKey, String secretKey) {
        super("tencent", context, appKey, secretKey);
    }
}
