/*
 * Text request preset to core type en_sent_syn with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class EnSentSynth extends TextParam {
    public EnSentSynth(String refText) {
        super();
        this.setCoreType(CoreType.en_sent_syn);
        this.setRefText(refText);
    }
}
