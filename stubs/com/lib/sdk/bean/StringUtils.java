/*
 * Stand-in for the FunSDK library's StringUtils.
 */
package com.lib.sdk.bean;

public class StringUtils {
    /** True for null, empty or the text "null". */
    public static boolean isStringNULL(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    /** True when both are non-null and equal. */
    public static boolean contrast(String a, String b) {
        return a != null && a.equals(b);
    }
}
