/*
 * Open request preset to core type en_pqan_exam, which takes a structured RefText instead of plain
 * text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.RefText;

public class EnPqanScore extends OpenParam {
    public EnPqanScore(RefText refText) {
        super();
        this.setCoreType(CoreType.en_pqan_exam);
        this.setOpenRefText(refText);
    }
}
