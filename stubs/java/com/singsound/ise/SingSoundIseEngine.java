// Stand-in for the SingSound speech-evaluation cloud SDK, which can't be had: only what ljLanguageEvaluator's SingSound
// evaluator calls, on the plain engine shared by the three vendors (standin.ise.PlainIseEngine).
package com.singsound.ise;

import android.content.Context;

import standin.ise.PlainIseEngine;

public class SingSoundIseEngine extends PlainIseEngine {
    public SingSoundIseEngine(Context context, String appKey, String secretKey) {
        super("singsound", context, appKey, secretKey);
    }
}
