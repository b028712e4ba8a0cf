/*
 * Text request preset to core type en_sent_rec with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class EnSentRec extends TextParam {
    public EnSentRec(String refText) {
        super();
        this.setCoreType(CoreType.en_sent_rec);
        this.setRefText(refText);
    }
}
