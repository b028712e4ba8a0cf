/*
 * Holds a fixed set of common English function words (articles, pronouns, forms of be,
 * prepositions, conjunctions) and tests whether a given word is one of them.
 */
package com.lanvatia.cube.util.constant;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 可改善分数的单词：弱读的功能词
 */
public class ImproveScoreConstants {
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList(
            "a", "an", "the", "of", "to", "in", "on", "at", "for", "and", "or", "but", "as", "by",
            "is", "are", "am", "was", "were", "be", "it", "its", "i", "you", "he", "she", "we", "they",
            "me", "him", "her", "us", "them", "my", "your", "his", "our", "their", "with", "from"));

    public static boolean isImprovable(String word) {
        // Trims and lowercases with Locale.US, so " The " matches and the result does not depend
        // on the device locale; null returns false.
        return word != null && WORDS.contains(word.trim().toLowerCase(Locale.US));
    }
}
