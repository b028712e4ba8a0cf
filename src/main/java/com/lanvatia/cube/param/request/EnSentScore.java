/*
 * Sentence scoring request built on TextParam, in plain-string or RefText mode. Besides the base
 * fields it serializes a relaxation factor and two nested objects, result and contispeech. Their
 * options live in a SentResult and a SentContiSpeech created by the constructor, and the public
 * option accessors simply forward to them.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Continue;
import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.pattern.RefText;
import com.lanvatia.cube.pattern.SentContiSpeech;
import com.lanvatia.cube.pattern.SentResult;

import org.json.JSONObject;

public class EnSentScore extends TextParam {

    /**
     * The allowed range is -10 to 10; it stays 0 unless set, and it is always written to the JSON.
     */
    private int relaxationFactor;
    private SentResult _sentResult;
    private SentContiSpeech _sentContiSpeech;

    /**
     * 默认false，设置为true时，会将原始音素结果原样返回，不做任何调整
     */
    public boolean isResultDetailsRaw() {
        // Each option accessor needs the SentResult or SentContiSpeech, which exists only after
        // the String constructor or after the RefText constructor with a non-null argument.
        return this.getSentResult().isResultDetailsRaw();
    }

    public void setResultDetailsRaw(boolean isResultDetailsRaw) {
        this.getSentResult().setResultDetailsRaw(isResultDetailsRaw);
    }

    /**
     * 是否使用音节明细
     */
    public boolean isResultDetailsSym() {
        return this.getSentResult().isResultDetailsSym();
    }

    /**
     * 是否使用音节明细
     */
    public void setResultDetailsSym(boolean isResultDetailsSym) {
        this.getSentResult().setResultDetailsSym(isResultDetailsSym);
    }

    public boolean isResultUseContiSpeech() {
        return this.getSentResult().isUseContiSpeech();
    }

    /**
     * 是否使用连读明细的内容
     */
    public void setResultUseContiSpeech(boolean isUseContiSpeech) {
        this.getSentResult().setUseContiSpeech(isUseContiSpeech);
    }

    public boolean isContiSpeechUseOnlyConti() {
        return this.getSentContiSpeech().isUseOnlyConti();
    }

    public void setContiSpeechUseOnlyConti(boolean isUseOnlyConti) {
        this.getSentContiSpeech().setUseOnlyConti(isUseOnlyConti);
    }

    /**
     * 标准连读
     */
    public Continue[] getContiSpeechConn() {
        return this.getSentContiSpeech().getConn();
    }

    public void setContiSpeechConn(Continue[] conn) {
        this.getSentContiSpeech().setConn(conn);
    }

    /**
     * 禁用连读
     */
    public Continue[] getContiSpeechNoConn() {
        return this.getSentContiSpeech().getNoconn();
    }

    public void setContiSpeechNoConn(Continue[] noconn) {
        this.getSentContiSpeech().setNoconn(noconn);
    }

    /**
     * 评测放松系数
     */
    public int getRelaxationFactor() {
        return this.relaxationFactor;
    }

    public void setRelaxationFactor(int relaxationFactor) {
        // Out-of-range values throw and leave the old value: 10 is accepted, 11 fails.
        if (relaxationFactor < -10 || relaxationFactor > 10) {
            throw new IllegalArgumentException("Invalid relaxationFactor.");
        }
        this.relaxationFactor = relaxationFactor;
    }

    private SentResult getSentResult() {
        return this._sentResult;
    }

    private void setSentResult(SentResult _sentResult) {
        this._sentResult = _sentResult;
    }

    private SentContiSpeech getSentContiSpeech() {
        return this._sentContiSpeech;
    }

    private void setSentContiSpeech(SentContiSpeech _sentContiSpeech) {
        this._sentContiSpeech = _sentContiSpeech;
    }

    public EnSentScore(String refText) {
        super();
        // String mode: the plain text goes in the base refText field.
        this.setInTextMode(false);
        this.setCoreType(CoreType.en_sent_score);
        this.setRefText(refText);
        this.setRank(Rank.rank100);
        this.setSentResult(new SentResult());
        this.setSentContiSpeech(new SentContiSpeech());
    }

    public EnSentScore(RefText refText) {
        super();
        // With a null RefText nothing here runs, so text mode, core type and rank keep their
        // inherited values and both helper objects stay null.
        if (refText != null) {
            this.setInTextMode(true);
            this.setCoreType(CoreType.en_sent_score);
            this.setTextModeRefText(refText);
            this.setRank(Rank.rank100);
            this.setSentResult(new SentResult());
            this.setSentContiSpeech(new SentContiSpeech());
        }
    }

    @Override
    public JSONObject toJsonObject() {
        // Null from the parent means its serialization failed, and that is passed on.
        JSONObject result = super.toJsonObject();
        if (result == null) {
            return null;
        }
        try {
            result.put("relaxation_factor", this.getRelaxationFactor());
            // Each section is added only when its helper exists, so an instance built from a null
            // RefText emits neither.
            if (this._sentResult != null) {
                result.put("result", this.getSentResult().toJsonObject());
            }
            if (this._sentContiSpeech != null) {
                result.put("contispeech", this.getSentContiSpeech().toJsonObject());
            }
        } catch (Exception e) {
            // Failures are printed, and the entries put so far are still returned.
            e.printStackTrace();
        }
        return result;
    }
}
