/*
 * Word scoring request on TextParam, in plain-string or RefText mode, with rank 100, precision 1,
 * the audio URL attached, the config's user id, and a relaxation factor in -10..10 that is added
 * to the JSON as relaxation_factor.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.pattern.RefText;

import org.json.JSONObject;

public class EnWordScore extends TextParam {

    private int relaxationFactor;

    public int getRelaxationFactor() {
        return this.relaxationFactor;
    }

    /**
     * 评测放松系数
     */
    public void setRelaxationFactor(int relaxationFactor) {
        // Rejects values outside -10..10 with IllegalArgumentException and leaves the stored value
        // unchanged.
        if (relaxationFactor < -10 || relaxationFactor > 10) {
            throw new IllegalArgumentException("Invalid relaxationFactor.");
        }
        this.relaxationFactor = relaxationFactor;
    }

    public EnWordScore(String refText) {
        super();
        this.setInTextMode(false);
        this.setCoreType(CoreType.en_word_score);
        this.setRank(Rank.rank100);
        this.setUserId(this.getConfig().getUserId());
        this.setPrecision(1);
        this.setRes(null);
        this.setAttachAudioUrl(true);
        this.setRelaxationFactor(0);
        this.setRefText(refText);
    }

    public EnWordScore(RefText refText) {
        super();
        // A null RefText skips every default, so text mode, core type and the rest keep the values
        // that TextParam or the field defaults gave them.
        if (refText != null) {
            this.setInTextMode(true);
            this.setTextModeRefText(refText);
            this.setCoreType(CoreType.en_word_score);
            this.setRank(Rank.rank100);
            this.setUserId(this.getConfig().getUserId());
            this.setPrecision(1);
            this.setRes(null);
            this.setAttachAudioUrl(true);
            this.setRelaxationFactor(0);
        }
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = super.toJsonObject();
        if (result == null) {
            return null;
        }
        try {
            result.put("relaxation_factor", this.getRelaxationFactor());
        } catch (Exception e) {
            // A failed put is printed, and the base object is returned without relaxation_factor.
            e.printStackTrace();
        }
        return result;
    }

}
