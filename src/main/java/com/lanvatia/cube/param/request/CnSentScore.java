/*
 * Text request preset to core type cn_sent_score with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class CnSentScore extends TextParam {
    public CnSentScore(String refText) {
        super();
        this.setCoreType(CoreType.cn_sent_score);
        this.setRefText(refText);
    }
}
