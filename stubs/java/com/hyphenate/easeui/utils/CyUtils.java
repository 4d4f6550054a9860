/*
 * Stand-in for the chat UI kit's CyUtils (part of the maker's EaseUI build, not available here):
 * a small key-value store in its own SharedPreferences file, apart from the app's SPHelper.
 */
package com.hyphenate.easeui.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class CyUtils {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("CyUtils", Context.MODE_PRIVATE);
    }

    public static boolean hasString(Context context, String key) {
        return prefs(context).contains(key);
    }

    /** An absent key reads as "". */
    public static String readString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void saveString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static int readInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }
}
