/*
 * Prediction scoring request with core type en_pred_score, rank 100, precision 1 and the audio URL
 * attached. It adds to the base JSON a refText object holding qid and lm, plus a client_params
 * object. The client parameter flags live in a PredClientParams created by the constructor and are
 * reached through pass-through getters and setters.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.PredClientParams;
import com.lanvatia.cube.pattern.Rank;

import org.json.JSONObject;

public class EnPredScore extends ScoreParam {

    private String lm;
    private String qid;
    /**
     * Created once in the constructor; the setter is private, so the delegating accessors below
     * always find it.
     */
    private PredClientParams _predClientParams;

    /**
     * 设置自定义语言模型参数，引擎下包ID
     *
     * @param lm
     */
    public void setLm(String lm) {
        this.lm = lm;
    }

    /**
     * 获取设置的语言模型参数
     */
    public String getLm() {
        return this.lm;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    /**
     * 获取设置的qid
     */
    public String getQid() {
        return this.qid;
    }


    private PredClientParams getPredClientParams() {
        return this._predClientParams;
    }

    private void setPredClientParams(PredClientParams _predClientParams) {
        this._predClientParams = _predClientParams;
    }


    public boolean isClientParamsExtSubitemRank4() {
        return this.getPredClientParams().isExtSubitemRank4();
    }

    /**
     * 是否使用子项分百制，不设置，默认百分制
     */
    public void setClientParamsExtSubitemRank4(boolean clientParamsExtSubitemRank4) {
        this.getPredClientParams().setExtSubitemRank4(clientParamsExtSubitemRank4);
    }

    public boolean isClientParamsExtWordDetails() {
        return this.getPredClientParams().isExtWordDetails();
    }

    /**
     * 是否返回单词明细
     */
    public void setClientParamsExtWordDetails(boolean clientParamsExtWordDetails) {
        this.getPredClientParams().setExtWordDetails(clientParamsExtWordDetails);
    }

    public boolean isClientParamsExtPhnDetails() {
        return this.getPredClientParams().isExtPhnDetails();
    }

    /**
     * 是否返回音素明细
     */
    public void setClientParamsExtPhnDetails(boolean clientParamsExtPhnDetails) {
        this.getPredClientParams().setExtPhnDetails(clientParamsExtPhnDetails);
    }

    public boolean isClientParamsExtCurSnt() {
        return this.getPredClientParams().isExtCurSnt();
    }

    /**
     * 是否增加冗余句子评分
     */
    public void setClientParamsExtCurSnt(boolean clientParamsExtCurSnt) {
        this.getPredClientParams().setExtCurSnt(clientParamsExtCurSnt);
    }

    public EnPredScore(String lm) {
        super();
        this.setCoreType(CoreType.en_pred_score);
        this.setPrecision(1);
        this.setLm(lm);
        // qid starts null; org.json drops a key put with a null value, so the refText object then
        // holds only lm.
        this.setQid(null);
        this.setRank(Rank.rank100);
        // The user id is copied from the global config at construction; later config changes are
        // not picked up.
        this.setUserId(this.getConfig().getUserId());
        this.setRes(null);
        this.setAttachAudioUrl(true);
        this.setPredClientParams(new PredClientParams());
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = super.toJsonObject();
        // The base object is null when its own serialization failed, and that failure is passed
        // on.
        if (result == null) {
            return null;
        }
        try {
            JSONObject refText = new JSONObject();
            refText.put("qid", this.getQid());
            refText.put("lm", this.getLm());
            result.put("refText", refText);

            if (this.getPredClientParams() != null) {
                result.put("client_params", this.getPredClientParams().toJsonObject());
            }
        } catch (Exception e) {
            // A failure here is only printed; the object built so far is still returned.
            e.printStackTrace();
        }
        return result;
    }

}
