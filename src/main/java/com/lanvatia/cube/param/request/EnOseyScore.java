/*
 * Open request preset to core type en_oesy_exam, which takes a structured RefText instead of plain
 * text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.RefText;

public class EnOseyScore extends OpenParam {
    public EnOseyScore(RefText refText) {
        super();
        this.setCoreType(CoreType.en_oesy_exam);
        this.setOpenRefText(refText);
    }
}
