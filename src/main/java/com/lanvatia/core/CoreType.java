/*
 * Lists the kinds of evaluation core, each with a numeric code and a dotted type string. getValue
 * and getType expose the two, and getCoreType maps a numeric code back to its constant. toString
 * returns the type string, so string concatenation and logging show values like "en.word.score"
 * instead of the constant name.
 */
package com.lanvatia.core;

public enum CoreType {
    en_word_child(0xb0, "en.word.child"),
    en_sent_child(0xb1, "en.sent.child"),
    en_word_score(0xc0, "en.word.score"),
    en_sent_score(0xc1, "en.sent.score"),
    en_pred_score(0xc2, "en.pred.exam"),
    cn_word_score(0xc3, "cn.word.score"),
    cn_sent_score(0xc4, "cn.sent.score"),
    en_sent_rec(0xc5, "en.sent.rec"),
    en_sent_syn(0xd5, "en.syn.sent"),
    cn_sent_syn(0xd6, "cn.syn.sent"),
    /**
     * Declared before cn_word_raw although its code 0xd8 is higher, so ordinal order does not
     * follow code order here.
     */
    cn_sent_raw(0xd8, "cn.sent.raw"),
    cn_word_raw(0xd7, "cn.word.raw"),
    en_strn_exam(0xe1, "en.strn.exam"),
    en_scne_exam(0xe2, "en.scne.exam"),
    en_pqan_exam(0xe3, "en.pqan.exam"),
    en_q3a5_exam(0xe4, "en.q3a5.exam"),
    en_oesy_exam(0xe5, "en.oesy.exam"),
    en_pict_exam(0xe6, "en.pict.exam"),
    en_prtl_exam(0xe7, "en.prtl.exam")
    ;

    private int value;
    private String type;
    private CoreType(int value, String type) {
        this.value = value;
        this.type = type;
    }

    public int getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    /**
     * Uses an explicit switch rather than a search over values(). Any code with no case, such as 0
     * or 0xd0, returns en_word_score, so an unknown code looks the same as a real 0xc0.
     */
    public static CoreType getCoreType(int value) {
        switch(value) {
            case 0xb0:

                return en_word_child;
            case 0xb1:
                return en_sent_child;
            case 0xc0:
                return en_word_score;
            case 0xc1:
                return en_sent_score;
            case 0xc2:
                return en_pred_score;
            case 0xc3:
                return cn_word_score;
            case 0xc4:
                return cn_sent_score;
            case 0xc5:
                return en_sent_rec;
            case 0xd5:
                return en_sent_syn;
            case 0xd6:
                return cn_sent_syn;
            case 0xd7:
                return cn_word_raw;
            case 0xd8:
                return cn_sent_raw;
            case 0xe1:
                return en_strn_exam;
            case 0xe2:
                return en_scne_exam;
            case 0xe3:
                return en_pqan_exam;
            case 0xe4:
                return en_q3a5_exam;
            case 0xe5:
                return en_oesy_exam;
            case 0xe6:
                return en_pict_exam;
            case 0xe7:
                return en_prtl_exam;
        }
        return en_word_score;
    }

    /**
     * Overrides the enum default, so toString no longer returns name(); use name() or valueOf for
     * the Java constant names.
     */
    @Override public String toString() {
        return type;
    }
}
