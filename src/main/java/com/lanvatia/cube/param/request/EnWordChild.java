/*
 * Text request preset to core type en_word_child with the given reference text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;

public class EnWordChild extends TextParam {
    public EnWordChild(String refText) {
        super();
        this.setCoreType(CoreType.en_word_child);
        this.setRefText(refText);
    }
}
