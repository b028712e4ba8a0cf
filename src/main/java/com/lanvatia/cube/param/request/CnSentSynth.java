/*
 * Text request preset to core type cn_sent_syn with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class CnSentSynth extends TextParam {
    public CnSentSynth(String refText) {
        super();
        this.setCoreType(CoreType.cn_sent_syn);
        this.setRefText(refText);
    }
}
