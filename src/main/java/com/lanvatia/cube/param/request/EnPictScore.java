/*
 * Open request preset to core type en_pict_exam, which takes a structured RefText instead of plain
 * text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.RefText;

public class EnPictScore extends OpenParam {
    public EnPictScore(RefText refText) {
        super();
        this.setCoreType(CoreType.en_pict_exam);
        this.setOpenRefText(refText);
    }
}
