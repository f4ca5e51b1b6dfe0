/*
 * Stand-in for the FunSDK core's helper G: C-string bytes from the SDK to Java text.
 */
package com.basic;

import java.nio.charset.StandardCharsets;

public class G {
    /** The bytes up to the first NUL (or all of them), read as UTF-8. */
    public static String ToString(byte[] data) {
        if (data == null) {
            return "";
        }
        int end = 0;
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return new String(data, 0, end, StandardCharsets.UTF_8);
    }
}
