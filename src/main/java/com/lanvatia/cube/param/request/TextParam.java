/*
 * Scoring request whose refText is plain text by default, or a structured RefText when text mode
 * is on. The defaults are a 100-point rank, the configured user id, precision 1 and an attached
 * audio URL.
 */
package com.lanvatia.cube.param.request;

import com.lanvatia.cube.pattern.Rank;
import com.lanvatia.cube.pattern.RefText;
import org.json.JSONObject;

/**
 * 以文本为参考的评测参数：refText为字符串，或文本模式下为结构化RefText
 */
public class TextParam extends ScoreParam {
    private boolean inTextMode;
    private RefText textModeRefText;

    public TextParam() {
        super();
        this.setRank(Rank.rank100);
        this.setUserId(this.getConfig().getUserId());
        this.setPrecision(1);
        this.setAttachAudioUrl(true);
    }

    public boolean isInTextMode() {
        return this.inTextMode;
    }

    public void setInTextMode(boolean inTextMode) {
        this.inTextMode = inTextMode;
    }

    public void setTextModeRefText(RefText refText) {
        this.textModeRefText = refText;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject result = super.toJsonObject();
        // A null base object is returned as null without adding refText.
        if (result == null) {
            return null;
        }
        try {
            if (this.isInTextMode()) {
                // In text mode with no RefText set, put receives null. org.json's put with a null
                // value removes the key, so refText is then absent.
                result.put("refText", this.textModeRefText == null ? null : this.textModeRefText.toJsonObject());
            } else {
                result.put("refText", this.getRefText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
