/*
 * Open request preset to core type en_q3a5_exam, which takes a structured RefText instead of plain
 * text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.RefText;

public class EnQ3a5Score extends OpenParam {
    public EnQ3a5Score(RefText refText) {
        super();
        this.setCoreType(CoreType.en_q3a5_exam);
        this.setOpenRefText(refText);
    }
}
