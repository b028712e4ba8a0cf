/*
 * Counts words in mixed text by splitting on whitespace and counting each CJK character as its own
 * word.
 */
package com.lanvatia.cube.util;

/**
 * 字符串工具
 */
public class StringUtil {
    /** 单词数：英文按空白分词，每个汉字算一个词 */
    public static int countWords(String text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        for (String word : text.trim().split("\\s+")) {
            int cjk = word.replaceAll("[^\\u4e00-\\u9fa5]", "").length();
            // Example: "hi 你好" splits into "hi", worth 1, and "你好", worth 2, for a total of 3;
            // all-blank input splits into one empty token worth 0.
            count += cjk > 0 ? cjk : (word.isEmpty() ? 0 : 1);
        }
        return count;
    }
}
