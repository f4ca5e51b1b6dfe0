/*
 * Stand-in for the FunSDK library's LogUtils: debug lines to the Android log.
 */
package com.utils;

import android.util.Log;

public class LogUtils {
    public static void debugInfo(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
