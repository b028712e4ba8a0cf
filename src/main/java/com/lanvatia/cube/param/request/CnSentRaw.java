/*
 * Text request preset to core type cn_sent_raw with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class CnSentRaw extends TextParam {
    public CnSentRaw(String refText) {
        super();
        this.setCoreType(CoreType.cn_sent_raw);
        this.setRefText(refText);
    }
}
