package com.welvitor.homecare.utils;

/**
 * Text helpers.
 */
public class StringUtil {
    /**
     * Null gives "", otherwise the text without leading and trailing blanks.
     */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
