/*
 * Defines the APK download and storage directories and the file, install and launch helpers used
 * around them. Both paths are computed once when the class loads, from the external storage roots.
 * moveFile carries a finished download from one directory into another under the same name, and
 * falls back to a byte copy when a rename is not possible. The install and launch helpers hand
 * intents to the system. getAppInfoByPackageName copies PackageManager data into an ApkInfo.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.obsalia.gamecommunity.entity.ApkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 下载的安装包所在的目录，以及文件、安装、启动应用的工具方法。
 * DownloadManager 先把安装包下到公共下载目录 DOWNLOAD_APK_TEMP_PATH，
 * 安装前移到应用自己的目录 DOWNLOAD_APK_PATH（“清除缓存”会删掉这个目录）。
 * 两个路径都不带结尾的分隔符。
 */
public class FileHelper {
    /**
     * 应用自己的安装包目录，在外部存储根目录下的应用文件夹里，不是根目录本身。
     */
    public static final String DOWNLOAD_APK_PATH = Environment.getExternalStorageDirectory().getPath()
            + File.separator + "GameCommunity" + File.separator + "apk";
    /**
     * DownloadManager 写入的公共目录，相对外部存储根目录（须是标准公共目录，DownloadManager 不接受其子目录）。
     */
    public static final String DOWNLOAD_APK_RELATIVE_TEMP_FOLDER = Environment.DIRECTORY_DOWNLOADS;
    /**
     * DOWNLOAD_APK_RELATIVE_TEMP_FOLDER 的绝对路径。
     */
    public static final String DOWNLOAD_APK_TEMP_PATH = Environment.getExternalStoragePublicDirectory(
            DOWNLOAD_APK_RELATIVE_TEMP_FOLDER).getPath();

    /**
     * Returns true for directories as well as files.
     */
    public static boolean fileIsExists(String strPath) {
        return new File(strPath).exists();
    }

    public static void delFile(String strPath) {
        File file = new File(strPath);
        // The isFile check leaves a directory or a missing path untouched, and no failure is
        // reported either way.
        if (file.isFile()) {
            file.delete();
        }
    }

    public static void createDirFile(String strPath) {
        File dir = new File(strPath);
        if (!dir.exists()) {
            // mkdirs also creates missing parents. Its result is not checked, so a failure shows
            // up only when something is later written there.
            dir.mkdirs();
        }
    }

    /**
     * 把文件移到 strDestDir 目录下，文件名不变。不能直接改名（如跨分区）时先复制再删除原文件。
     */
    public static boolean moveFile(String strSrcFile, String strDestDir) {
        File srcFile = new File(strSrcFile);
        if (!srcFile.isFile()) {
            return false;
        }
        createDirFile(strDestDir);
        File destFile = new File(strDestDir, srcFile.getName());
        // A same-named file already at the destination is removed first, because renameTo may
        // refuse to overwrite it.
        if (destFile.exists()) {
            destFile.delete();
        }
        // A rename only works within one filesystem. When it fails, the contents are streamed
        // across in 8 KB chunks.
        if (srcFile.renameTo(destFile)) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(destFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On a read or write error the partial copy is deleted and the source is kept, so the
            // source is still in place after a failed copy.
            destFile.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        // The source is deleted only after the whole copy has been written and both streams are
        // closed.
        srcFile.delete();
        return true;
    }

    /**
     * Close errors are logged and swallowed, so a failure closing the input never stops the output
     * from being closed.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 打开系统安装界面安装 apk 文件。
     */
    public static void OpenAndInstallApkFile(Context context, String strApkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The data is a file: URI built straight from the path, typed as an Android package so the
        // system installer handles it.
        intent.setDataAndType(Uri.fromFile(new File(strApkPath)), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 已安装应用的包信息，未安装时返回 null。
     */
    public static ApkInfo getAppInfoByPackageName(Context context, String strPackageName) {
        try {
            // Flags 0 asks only for basic fields. A NameNotFoundException means the package is not
            // installed, and it becomes a null return.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(strPackageName, 0);
            ApkInfo apkInfo = new ApkInfo();
            apkInfo.setPackageName(packageInfo.packageName);
            apkInfo.setVersionName(packageInfo.versionName);
            apkInfo.setVersionCode(packageInfo.versionCode);
            apkInfo.setExist(true);
            return apkInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 启动应用；没有安装或没有启动界面时什么也不做。
     */
    public static void LaunchApp(Context context, String strPackageName) {
        // getLaunchIntentForPackage returns null when the package is absent or has no launcher
        // activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(strPackageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
