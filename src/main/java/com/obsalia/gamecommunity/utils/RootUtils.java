/*
 * Reports the foreground process by scanning ActivityManager's running-process list and returning
 * the first entry marked IMPORTANCE_FOREGROUND, in list order.
 */
package com.obsalia.gamecommunity.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 当前前台应用的进程名。
 */
public class RootUtils {
    /**
     * 前台（IMPORTANCE_FOREGROUND）进程的进程名，没有时返回 ""，从不返回 null。
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, and that case falls through to the empty-string
        // result.
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && info.processName != null) {
                    return info.processName;
                }
            }
        }
        return "";
    }
}
