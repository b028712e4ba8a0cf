/*
 * Carries the display text and language as a JSON payload. Gson writes the two fields under the
 * keys named in the annotations, so the Java field names can change without changing the payload.
 * Only displayText can be read back here.
 */
package com.altemex.edu.oraleval.sdk.sep15;

import com.google.gson.annotations.SerializedName;

// 非美式英语评测时发给服务器的文本：{"DisplayText":..., "Language":...}
public class OralEvalModel {
    @SerializedName("DisplayText")
    private String displayText;
    @SerializedName("Language")
    private String language;

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
