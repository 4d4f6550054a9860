/*
 * Stand-in for Umeng's analytics SDK MobclickAgent (a cloud statistics service, not available
 * here): page, session and event statistics are only of use to that service, so nothing is
 * recorded.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {
    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
    }
}
