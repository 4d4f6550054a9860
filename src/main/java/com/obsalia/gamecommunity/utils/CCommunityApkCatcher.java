/*
 * Downloads APKs through Android's DownloadManager and installs them, keeping a preference string
 * "downloadingTasks" of "id,package;" entries that links download ids to packages. startApkCatcher
 * deletes old copies, queues the download into the temp folder and records its id via
 * saveDownloadTask, which keeps one entry per package. getDownloadTaskId, getDownloadTaskPackage,
 * removeDownloadTask and stopDownloadingTasks read or update that record. resolveApkInstallation
 * moves a finished temp file into the download folder and installs it, appending the package to
 * the "autoDeleteApk" list when auto clean is on.
 */
package com.obsalia.gamecommunity.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CCommunityApkCatcher {
    public static String generateApkPath(String strPackageName){
        // Final location of a package's APK; the temp path below uses the same file name in the
        // temp folder.
        return (FileHelper.DOWNLOAD_APK_PATH + File.separator + strPackageName + ".apk");
    }
    public static String generateTempApkPath(String strPackageName){
        return (FileHelper.DOWNLOAD_APK_TEMP_PATH + File.separator + strPackageName + ".apk");
    }

    /**
     *  1. the apk exists in the download folder
     *     install the apk file
     *
     *  2. not exist, find the temp apk
     *     exist, move to download, and install it
     *     not exist, do nothing
     * */
    public static void resolveApkInstallation(Context context, String strPackage){
        boolean bFileReady = false;
        if (FileHelper.fileIsExists(generateApkPath(strPackage))){
            bFileReady = true;
        } else {
            // A file already in the download folder is installed as is; otherwise the temp copy
            // must be moved in first, and a failed move shows a toast and skips installation.
            boolean bMove = FileHelper.moveFile(generateTempApkPath(strPackage), FileHelper.DOWNLOAD_APK_PATH);
            if (bMove) {
                bFileReady = true;
            } else {
                Toast.makeText(context, "move to download failed", Toast.LENGTH_SHORT).show();
            }
        }

        if (bFileReady) {
            FileHelper.OpenAndInstallApkFile(context, generateApkPath(strPackage));

            // remember the package for auto clean
            if (SPHelper.readBoolean(context, "settingAutoClean", true)) {
                String strApks = SPHelper.readString(context, "autoDeleteApk");
                // Packages are appended as "package;" with no duplicate check, so installing the
                // same package twice records it twice.
                strApks += strPackage + ";";
                SPHelper.saveString(context, "autoDeleteApk", strApks);
            }
        }
    }

    /**
     * Returns one of DownloadManager's STATUS_ values for the id, or 0 when no download with that
     * id exists.
     */
    public static int queryStatus(Context context, long lId) {
        int iRet = 0;

        DownloadManager.Query query = new DownloadManager.Query();
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        query.setFilterById(lId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            iRet = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }

        return iRet;
    }

    public static void startApkCatcher(Context context, String appName, String packageName, String apkUrl) {
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));

        // Both folders are created up front so the move in resolveApkInstallation has a target.
        FileHelper.createDirFile(FileHelper.DOWNLOAD_APK_PATH);
        FileHelper.createDirFile(FileHelper.DOWNLOAD_APK_TEMP_PATH);

        // The download lands in the temp folder as "package.apk", the name generateTempApkPath
        // builds, and is moved to the download folder only when installed.
        request.setDestinationInExternalPublicDir(FileHelper.DOWNLOAD_APK_RELATIVE_TEMP_FOLDER, packageName + ".apk");
        request.setTitle(appName);

        String strApkPath = FileHelper.DOWNLOAD_APK_PATH + File.separator + packageName + ".apk";
        // Older copies in both folders are deleted first, so resolveApkInstallation cannot install
        // a stale file in place of the new download.
        FileHelper.delFile(strApkPath);

        String strTempApkPath = FileHelper.DOWNLOAD_APK_TEMP_PATH + File.separator + packageName + ".apk";
        FileHelper.delFile(strTempApkPath);

        long downloadId = downloadManager.enqueue(request);
        // Only ids above 0 are recorded in the task list.
        if (downloadId > 0) {
            CCommunityApkCatcher.saveDownloadTask(context, downloadId, packageName);
        }
    }

    public static void removeDownloadTask(Context context, long lId) {
        String strTasks = SPHelper.readString(context, "downloadingTasks");
        if (strTasks == null) {
            strTasks = new String("");
        }
        boolean bFind = false;
        String strOldId = null, strOldPackage = null;
        // The -1 limit keeps the empty piece after the final ";", which the length check below
        // then skips.
        String[] strKeyValues = strTasks.split(";", -1);
        for (String strKeyValue : strKeyValues) {
            String[] strValue = strKeyValue.split(",");
            if (strValue.length >= 2) {
                strOldId = strValue[0];
                strOldPackage = strValue[1];
                // The boxed Long is unboxed here, so ids are compared by value.
                if (Long.valueOf(strOldId) == lId) {
                    bFind = true;
                    break;
                }
            }
            if (bFind){
                break;
            }
        }

        if (bFind) {
            String str2Replace = strOldId + "," + strOldPackage + ";";
            // Removes the matched "id,package;" entry, e.g. removing 15 from "12,a;15,b;" leaves
            // "12,a;". The string is written back even when nothing matched.
            strTasks = strTasks.replace(str2Replace, "");
        }
        SPHelper.saveString(context, "downloadingTasks", strTasks);
    }

    /**
     * Returns the id of the first entry for the package, or -1 when none is recorded.
     */
    public static long getDownloadTaskId(Context context, String strPackage) {
        long lRet = -1;
        boolean bFind = false;
        String strTasks = SPHelper.readString(context, "downloadingTasks");
        if ((strTasks == null) || (strTasks.isEmpty()) ) {
            return lRet;
        }

        String[] strValues = strTasks.split(";", -1);
        for (String strValue : strValues) {
            String[] strKeyValues = strValue.split(",");
            if (strKeyValues.length >= 2) {
                String strOldId = strKeyValues[0];
                if (strKeyValues[1].equals(strPackage)) {
                    lRet = Long.valueOf(strOldId);
                    bFind = true;
                    break;
                }
            }
            if (bFind){
                break;
            }
        }
        return lRet;
    }

    /**
     * Builds an id-to-package map from all recorded entries; if an id appears twice, the later
     * package wins.
     */
    private static Map<Long, String> getDownloadingTask(Context context) {
        Map<Long, String> mapTask = new HashMap<>();

        String strTasks = SPHelper.readString(context, "downloadingTasks");
        if ((strTasks != null) && (strTasks.isEmpty() == false)) {
            String[] strValues = strTasks.split(";", -1);
            for (String strValue : strValues) {
                String[] strKeyValues = strValue.split(",");
                if (strKeyValues.length >= 2) {
                    String strOldId = strKeyValues[0];
                    String strOldPackage = strKeyValues[1];
                    mapTask.put(Long.valueOf(strOldId), strOldPackage);
                }
            }
        }
        return (mapTask);
    }

    /**
     * Reverse lookup of getDownloadTaskId: the package recorded for the id, or null.
     */
    public static String getDownloadTaskPackage(Context context, long lId){
        String strRealPackage = null;
        boolean bFind = false;
        String strTasks = SPHelper.readString(context, "downloadingTasks");
        if ((strTasks == null) || (strTasks.isEmpty()) ) {
            return strRealPackage;
        }

        String[] strValues = strTasks.split(";", -1);
        for (String strValue : strValues) {
            String[] strKeyValues = strValue.split(",");
            if (strKeyValues.length >= 2) {
                String strOldId = strKeyValues[0];
                String strOldPackage = strKeyValues[1];
                if (Long.valueOf(strOldId) == lId){
                    strRealPackage = strOldPackage;
                    bFind = true;
                    break;
                }
            }
            if (bFind){
                break;
            }
        }
        return strRealPackage;
    }

    /**
     *  stop all downloading task*/
    public static void stopDownloadingTasks(Context context){
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        Map<Long, String> mapTask = getDownloadingTask(context);
        Iterator<Map.Entry<Long, String>> entries = mapTask.entrySet().iterator();
        // Each recorded id is cancelled in DownloadManager; the "downloadingTasks" record itself
        // is left unchanged.
        while (entries.hasNext()) {

            Map.Entry<Long, String> entry = entries.next();
            Long key = entry.getKey();

            downloadManager.remove(key);
        }

    }

    /**
     *  remove the downloaded task
     *  a finished download has its file deleted, any other one is removed from the download manager. */
    public static void clearTask(Context context, long lId, String strPackage) {
        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = null;

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(lId);
        c = downloadManager.query(query);

        Cursor cursor = downloadManager.query(query);
        // An id unknown to DownloadManager yields no row and nothing is done; the task record is
        // not touched either way.
        if (cursor.moveToFirst()) {
            int iStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (iStatus) {
                case DownloadManager.STATUS_SUCCESSFUL: {
                    String filename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (filename != null) {
                        FileHelper.delFile(filename);
                    }
                }
                break;
                default: {
                    downloadManager.remove(lId);
                }
                break;
            }
        }

    }

    public static void saveDownloadTask(Context context, long lId, String strPackage){
        boolean bFind = false;
        String strTasks = SPHelper.readString(context, "downloadingTasks");
        if (strTasks == null) {
            strTasks = new String("");
        }
        String strOldId=null, strNewId=null, strOldPackage=null, strNewPackage=null;
        String[] strKeyValues = strTasks.split(";", -1);
        for (String strValue : strKeyValues) {
            String[] strValues = strValue.split(",");
            if (strValues.length >= 2){
                strOldId = strValues[0];
                strOldPackage = strValues[1];
                // A package keeps a single entry: a new download for a package already listed
                // takes over its entry.
                if (strPackage.equals(strOldPackage)) {
                    strNewId = Long.valueOf(lId).toString();
                    strNewPackage = strPackage;
                    bFind = true;
                    break;
                }
            }
            if (bFind){
                break;
            }
        }

        if (bFind == false) {
            // New packages are appended, e.g. saving id 20 for "b" into "12,a;" gives
            // "12,a;20,b;".
            strTasks += Long.valueOf(lId).toString() + "," + strPackage + ";";
        } else {
            DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

            // drop the previous download of the same package
            downloadManager.remove(Integer.valueOf(strOldId));
            // Saving id 20 for "a" over "12,a;" removes download 12 and rewrites the entry to
            // "20,a;". The search text omits the ";", so it is only the id-and-package pair that
            // is replaced.
            String str2Replace = strOldId + "," + strOldPackage;
            String strReplaced = strNewId + "," + strNewPackage;
            strTasks = strTasks.replace(str2Replace, strReplaced);
        }
        SPHelper.saveString(context, "downloadingTasks", strTasks);
    }
}
