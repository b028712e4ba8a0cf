/*
 * Text request preset to core type cn_word_raw with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class CnWordRaw extends TextParam {
    public CnWordRaw(String refText) {
        super();
        this.setCoreType(CoreType.cn_word_raw);
        this.setRefText(refText);
    }
}
