/*
 * Text request preset to core type en_sent_child with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class EnSentChild extends TextParam {
    public EnSentChild(String refText) {
        super();
        this.setCoreType(CoreType.en_sent_child);
        this.setRefText(refText);
    }
}
