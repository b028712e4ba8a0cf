/*
 * Open request preset to core type en_prtl_exam, which takes a structured RefText instead of plain
 * text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.RefText;

public class EnPrtlScore extends OpenParam {
    public EnPrtlScore(RefText refText) {
        super();
        this.setCoreType(CoreType.en_prtl_exam);
        this.setOpenRefText(refText);
    }
}
