/*
 * Removes every punctuation, symbol and whitespace character from the text, so only the characters
 * to be scored remain; null is returned unchanged.
 */
package com.lanvatia.cube.util;

/**
 * 中文文本处理：去掉空白和标点，只留下参与评测的字
 */
public class CnTextUtil {
    public static String convert(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceAll("[\\p{P}\\p{S}\\s]", "");
    }
}
