/*
 * Open scene exam request: an OpenParam with core type en_scne_exam and the given RefText. Its
 * constructor re-applies the defaults OpenParam already set, and serialization is left entirely to
 * OpenParam.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.pattern.RefText;

import org.json.JSONObject;

public class EnScneScore extends OpenParam {

    public EnScneScore(RefText refText) {
        super();
        this.setCoreType(CoreType.en_scne_exam);
        this.setRank(Rank.rank100);
        this.setUserId(this.getConfig().getUserId());
        this.setRes(null);
        this.setAttachAudioUrl(true);
        this.setPrecision(1);
        this.setOpenRefText(refText);
    }

    @Override
    public JSONObject toJsonObject() {
        return super.toJsonObject();
    }
}
