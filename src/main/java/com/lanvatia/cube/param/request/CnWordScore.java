/*
 * Text request preset to core type cn_word_score with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class CnWordScore extends TextParam {
    public CnWordScore(String refText) {
        super();
        this.setCoreType(CoreType.cn_word_score);
        this.setRefText(refText);
    }
}
