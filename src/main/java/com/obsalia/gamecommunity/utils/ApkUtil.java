package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * 同步下来的 apk 文件：读包名、判断是否已安装、启动应用。
 */
public class ApkUtil {
    /**
     * 应用是否已安装；包名为空时为 false。
     */
    public static boolean checkAppInstalled(Context context, String strPackageName) {
        if (StringHelper.isEmpty(strPackageName)) {
            return false;
        }
        return FileHelper.getAppInfoByPackageName(context, strPackageName) != null;
    }

    /**
     * apk 文件的包名；文件读不出时为 null。
     */
    public static String getPackageName(Context context, String strApkPath) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(strApkPath, 0);
        return packageInfo == null ? null : packageInfo.packageName;
    }

    /**
     * 尚未安装的 apk 文件的包名，同 getPackageName。
     */
    public static String getUnInstallApkPackageName(Context context, String strApkPath) {
        return getPackageName(context, strApkPath);
    }

    public static void startAPP(Context context, String strPackageName) {
        FileHelper.LaunchApp(context, strPackageName);
    }
}
