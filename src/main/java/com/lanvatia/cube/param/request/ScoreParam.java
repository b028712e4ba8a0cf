/*
 * Base scoring request: it holds core type, rank, precision, resource, audio URL flag, text mode,
 * user id and extension entries. toJsonObject turns these into the request JSON, and each subclass
 * extends that JSON by calling super and adding its own keys. The accessors named for a subclass
 * check the runtime type and forward to EnWordScore, EnSentScore or EnPredScore, so a caller
 * holding a plain ScoreParam can reach subclass options. On any other type, these getters return
 * 0, false or null and these setters do nothing.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.AIConfig;
import com.lanvatia.core.CoreType;
import com.lanvatia.cube.pattern.Continue;
import com.lanvatia.cube.pattern.Rank;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ScoreParam {
    /**
     * Looked up lazily from the AIConfig singleton and cached by getConfig.
     */
    private AIConfig mConfig;

    private CoreType coreType;

    /**
     * Not written by toJsonObject in this class.
     */
    private String refText;

    private Rank rank;

    private String res;

    /**
     * Only 0.5 or 1 pass the setter; the field holds 0 until set.
     */
    private float precision;

    private boolean attachAudioUrl;

    /**
     * Only 0, 1 or 3 are stored; the field starts at 0.
     */
    private int textMode;

    /**
     * Extra top-level JSON entries, created on the first addExtension.
     */
    private Map<String, Object> extension;

    private String userId;

    protected AIConfig getConfig() {
        AIConfig result = this.mConfig;
        if (result == null) {
            result = AIConfig.getInstance();
            this.mConfig = result;
        }
        return result;
    }

    public CoreType getCoreType() {
        return this.coreType;
    }

    public void setCoreType(CoreType coreType) {
        this.coreType = coreType;
    }

    public String getRefText() {
        return this.refText;
    }

    public void setRefText(String refText) {
        this.refText = refText;
    }

    public Rank getRank() {
        return this.rank;
    }

    public void setRank(Rank rank) {
        this.rank = rank;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRes() {
        return this.res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public boolean getAttachAudioUrl() {
        return this.attachAudioUrl;
    }

    public void setAttachAudioUrl(boolean attachAudioUrl) {
        this.attachAudioUrl = attachAudioUrl;
    }

    public float getPrecision() {
        return this.precision;
    }

    public void setPrecision(float precision) {
        // Exact float comparison: 0.5f and 1f pass, while 0.75f throws and keeps the old value.
        if (0.5 != precision && 1 != precision) {
            throw new IllegalArgumentException("Invalid precision.");
        }
        this.precision = precision;
    }

    public void addExtension(String key, Object value) {
        if (this.extension == null) {
            this.extension = new HashMap<>();
        }
        // A repeated key replaces the earlier value.
        this.extension.put(key, value);
    }

    public void setTextMode(int mode) {
        // Other values are ignored without error: after setTextMode(1), setTextMode(2) leaves 1.
        if (mode == 0 || 1 == mode || 3 == mode) {
            this.textMode = mode;
        }
    }

    public int getTextMode() {
        return this.textMode;
    }

    /**
     * Leaves coreType and rank null; toJsonObject needs both to be set, or else it returns null.
     */
    public ScoreParam() {
    }

    public JSONObject toJsonObject() {
        JSONObject result = null;
        try {
            result = new JSONObject();
            // A null coreType or rank throws NullPointerException here, and the catch below turns
            // that into a null result.
            result.put("coreType", this.getCoreType().getType());
            result.put("precision", this.getPrecision());
            result.put("rank", this.getRank().rank());
            // The boolean is sent as 1 or 0.
            result.put("attachAudioUrl", this.getAttachAudioUrl() ? 1 : 0);
            result.put("textMode", this.getTextMode());
            // Optional keys: userId and res are left out when null.
            if (this.getUserId() != null) {
                result.put("userId", this.getUserId());
            }
            if (this.getRes() != null) {
                result.put("res", this.getRes());
            }
            // Extension entries go in last, so a key such as rank given through addExtension
            // replaces the standard value.
            if (this.extension != null && !this.extension.isEmpty()) {
                for (Map.Entry<String, Object> entry : this.extension.entrySet()) {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            // Any failure yields null instead of a partial object; subclasses check for that and
            // return null too.
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 评测放松系数
     */
    public int getRelaxationFactorForEnWordScore() {
        // Forwards only when this object is an EnWordScore; any other type reads 0.
        if (this instanceof EnWordScore) {
            return ((EnWordScore) this).getRelaxationFactor();
        }
        return 0;
    }

    /**
     * 评测放松系数
     */
    public void setRelaxationFactorForEnWordScore(int relaxationFactor) {
        // A no-op on other types; on an EnWordScore the -10..10 check still applies and can throw.
        if (this instanceof EnWordScore) {
            ((EnWordScore) this).setRelaxationFactor(relaxationFactor);
        }
    }

    /**
     * 评测放松系数
     */
    public int getRelaxationFactorForEnSentScore() {
        // Same pattern for EnSentScore: it forwards when the type matches and otherwise returns 0.
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).getRelaxationFactor();
        }
        return 0;
    }

    /**
     * 评测放松系数
     */
    public void setRelaxationFactorForEnSentScore(int relaxationFactor) {
        // Ignored unless this is an EnSentScore, whose setter rejects values outside -10..10.
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setRelaxationFactor(relaxationFactor);
        }
    }

    /**
     * 默认false，设置为true时，会将原始音素结果原样返回，不做任何调整
     */
    public boolean isResultDetailsRawForEnSentScore() {
        // For an EnSentScore this reads through its SentResult, which is absent when it was built
        // from a null RefText, and the call then throws.
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).isResultDetailsRaw();
        }
        return false;
    }

    /**
     * 默认false，设置为true时，会将原始音素结果原样返回，不做任何调整
     */
    public void setResultDetailsRawForEnSentScore(boolean isResultDetailsRaw) {
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setResultDetailsRaw(isResultDetailsRaw);
        }
    }

    /**
     * 是否使用音节明细
     */
    public boolean isResultDetailsSymForEnSentScore() {
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).isResultDetailsSym();
        }
        return false;
    }

    /**
     * 是否使用音节明细
     */
    public void setResultDetailsSymForEnSentScore(boolean isResultDetailsSym) {
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setResultDetailsSym(isResultDetailsSym);
        }
    }

    /**
     * 是否使用连读明细
     */
    public boolean isResultUseContiSpeechForEnSentScore() {
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).isResultUseContiSpeech();
        }
        return false;
    }

    /**
     * 是否使用连读明细的内容
     */
    public void setResultUseContiSpeechForEnSentScore(boolean isUseContiSpeech) {
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setResultUseContiSpeech(isUseContiSpeech);
        }
    }

    public boolean isContiSpeechUseOnlyContiForEnSentScore() {
        // Reads the only-conti flag of the SentContiSpeech for sentence requests; returns false
        // otherwise.
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).isContiSpeechUseOnlyConti();
        }
        return false;
    }

    public void setContiSpeechUseOnlyContiForEnSentScore(boolean isUseOnlyConti) {
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setContiSpeechUseOnlyConti(isUseOnlyConti);
        }
    }

    /**
     * 标准连读
     */
    public Continue[] getContiSpeechConnForEnSentScore() {
        // Returns null for any type other than EnSentScore.
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).getContiSpeechConn();
        }
        return null;
    }

    /**
     * 设置标准连读
     */
    public void setContiSpeechConnForEnSentScore(Continue[] conn) {
        // Setting this on a non-sentence request has no effect and raises no error.
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setContiSpeechConn(conn);
        }
    }

    /**
     * 禁用连读
     */
    public Continue[] getContiSpeechNoConnForEnSentScore() {
        if (this instanceof EnSentScore) {
            return ((EnSentScore) this).getContiSpeechNoConn();
        }
        return null;
    }

    /**
     * 设置禁用连读
     */
    public void setContiSpeechNoConnForEnSentScore(Continue[] noconn) {
        if (this instanceof EnSentScore) {
            ((EnSentScore) this).setContiSpeechNoConn(noconn);
        }
    }

    /**
     * 是否使用子项分百制，不设置，默认百分制
     */
    public boolean isClientParamsExtSubitemRank4ForEnPredScore() {
        // The EnPredScore forwards reach its PredClientParams, which that class always creates, so
        // they work on any EnPredScore; other types read false.
        if (this instanceof EnPredScore) {
            return ((EnPredScore) this).isClientParamsExtSubitemRank4();
        }
        return false;
    }

    /**
     * 是否使用子项分百制，不设置，默认百分制
     */
    public void setClientParamsExtSubitemRank4ForEnPredScore(boolean clientParamsExtSubitemRank4) {
        // Silently ignored for types other than EnPredScore.
        if (this instanceof EnPredScore) {
            ((EnPredScore) this).setClientParamsExtSubitemRank4(clientParamsExtSubitemRank4);
        }
    }

    /**
     * 是否返回单词明细
     */
    public boolean isClientParamsExtWordDetailsForEnPredScore() {
        if (this instanceof EnPredScore) {
            return ((EnPredScore) this).isClientParamsExtWordDetails();
        }
        return false;
    }

    /**
     * 是否返回单词明细
     */
    public void setClientParamsExtWordDetailsForEnPredScore(boolean clientParamsExtWordDetails) {
        if (this instanceof EnPredScore) {
            ((EnPredScore) this).setClientParamsExtWordDetails(clientParamsExtWordDetails);
        }
    }

    /**
     * 是否返回音素明细
     */
    public boolean isClientParamsExtPhnDetailsForEnPredScore() {
        if (this instanceof EnPredScore) {
            return ((EnPredScore) this).isClientParamsExtPhnDetails();
        }
        return false;
    }

    /**
     * 是否返回音素明细
     */
    public void setClientParamsExtPhnDetailsForEnPredScore(boolean clientParamsExtPhnDetails) {
        if (this instanceof EnPredScore) {
            ((EnPredScore) this).setClientParamsExtPhnDetails(clientParamsExtPhnDetails);
        }
    }

    /**
     * 是否增加冗余句子评分
     */
    public boolean isClientParamsExtCurSntForEnPredScore() {
        if (this instanceof EnPredScore) {
            return ((EnPredScore) this).isClientParamsExtCurSnt();
        }
        return false;
    }

    /**
     * 是否增加冗余句子评分
     */
    public void setClientParamsExtCurSntForEnPredScore(boolean clientParamsExtCurSnt) {
        if (this instanceof EnPredScore) {
            ((EnPredScore) this).setClientParamsExtCurSnt(clientParamsExtCurSnt);
        }
    }

    /**
     * 自定义语言模型参数，引擎下包ID
     */
    public String getLmForEnPredScore() {
        // Returns null both for other types and for an EnPredScore whose lm is unset.
        if (this instanceof EnPredScore) {
            return ((EnPredScore) this).getLm();
        }
        return null;
    }

    /**
     * 设置自定义语言模型参数，引擎下包ID
     */
    public void setLmForEnPredScore(String lm) {
        if (this instanceof EnPredScore) {
            ((EnPredScore) this).setLm(lm);
        }
    }

    /**
     * qid is null by default on an EnPredScore, and null for every other type.
     */
    public String getQidForEnPredScore() {
        if (this instanceof EnPredScore) {
            return ((EnPredScore) this).getQid();
        }
        return null;
    }

    public void setQidForEnPredScore(String qid) {
        // Only an EnPredScore stores the qid, which goes into its refText object when serialized.
        if (this instanceof EnPredScore) {
            ((EnPredScore) this).setQid(qid);
        }
    }


}
