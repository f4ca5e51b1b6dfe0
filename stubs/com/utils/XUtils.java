/*
 * Stand-in for the FunSDK library's XUtils (the library is served by no registry): the few
 * helpers that the project's code calls.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.xm.ui.base.APP;

import java.util.Locale;
import java.util.UUID;

public class XUtils {
    /** True only when the context is the activity in front. */
    public static boolean isTopActivity(Context context) {
        Activity top = APP.CurActive();
        return top != null && top == context;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** This install's push token: made once and kept in the app's preferences. */
    public static synchronized String getPushToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("xm_push", Context.MODE_PRIVATE);
        String token = prefs.getString("push_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("push_token", token).apply();
        }
        return token;
    }

    /** The language tag that IoT services take, from the default locale, such as "zh-CN". */
    public static String getIoTLanguage() {
        return Locale.getDefault().toLanguageTag();
    }
}
