/*
 * Scoring request for open tasks that carries a structured RefText instead of a plain string and
 * adds it to the base JSON under refText. Rank 100, precision 1 and the audio URL are set by
 * default.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.pattern.RefText;

import org.json.JSONObject;

public class OpenParam extends ScoreParam {

    private RefText openRefText;

    public RefText getOpenRefText() {
        return this.openRefText;
    }

    public void setOpenRefText(RefText openRefText) {
        this.openRefText = openRefText;
    }

    public OpenParam() {
        super();
        this.setRank(Rank.rank100);
        this.setUserId(this.getConfig().getUserId());
        this.setRes(null);
        this.setAttachAudioUrl(true);
        this.setPrecision(1);
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = super.toJsonObject();
        if (result == null) {
            return null;
        }
        try {
            // An unset RefText leaves the key out.
            if (this.getOpenRefText() != null) {
                result.put("refText", this.getOpenRefText().toJsonObject());
            }
        } catch (Exception e) {
            // Any failure drops the whole request and returns null.
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
