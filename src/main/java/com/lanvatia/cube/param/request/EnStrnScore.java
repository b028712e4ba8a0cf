/*
 * Open request preset to core type en_strn_exam, which takes a structured RefText instead of plain
 * text.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.RefText;

public class EnStrnScore extends OpenParam {
    public EnStrnScore(RefText refText) {
        super();
        this.setCoreType(CoreType.en_strn_exam);
        this.setOpenRefText(refText);
    }
}
