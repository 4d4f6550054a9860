/*
 * Measures, formats and removes directory trees for cache handling. getFolderSize and
 * deleteFolderFile both walk children recursively. formatFileSize turns a byte count into a label
 * with 1024-based units.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小统计、格式化与目录删除。
 */
public class FileUtils {
    /**
     * 目录（含子目录）里所有文件的字节数；传入文件时为该文件大小，null 或不存在时为 0。
     */
    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long lSize = 0;
        // listFiles returns null for a directory that cannot be read, and such a directory then
        // counts as 0 bytes instead of failing.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                lSize += getFolderSize(child);
            }
        }
        return lSize;
    }

    /**
     * 保留两位小数并带单位，如 0 -> "0.00B"，1536 -> "1.50KB"。
     */
    public static String formatFileSize(long lSize) {
        // Boundaries work like this: 1023 gives "1023.00B", 1024 gives "1.00KB" and 1048576 gives
        // "1.00MB". Locale.US keeps '.' as the decimal separator in every locale.
        if (lSize < 1024L) {
            return String.format(Locale.US, "%.2fB", (double) lSize);
        } else if (lSize < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", lSize / 1024.0);
        } else if (lSize < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", lSize / (1024.0 * 1024));
        } else {
            return String.format(Locale.US, "%.2fGB", lSize / (1024.0 * 1024 * 1024));
        }
    }

    /**
     * 删除 strPath 下的所有文件和子目录；bDeleteThisPath 为 true 时连 strPath 本身一起删除。
     */
    public static void deleteFolderFile(String strPath, boolean bDeleteThisPath) {
        File file = new File(strPath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    // Children are always deleted with true, so the whole subtree goes. With
                    // bDeleteThisPath false only an empty top directory remains, and a plain file
                    // passed with false is left alone.
                    deleteFolderFile(child.getPath(), true);
                }
            }
        }
        if (bDeleteThisPath) {
            file.delete();
        }
    }

    /**
     * Delegates to FileHelper.LaunchApp, so it behaves the same when the package is missing.
     */
    public static void LaunchApp(Context context, String strPackageName) {
        FileHelper.LaunchApp(context, strPackageName);
    }
}
