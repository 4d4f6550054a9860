/*
 * Reads a URL string from a file packed under META-INF in the app's own installed APK and caches
 * it in a static field. getWebUrl returns the cached value when it is set. Otherwise it scans the
 * APK zip, stores what it found, and falls back to the caller's default when the result is empty.
 * An empty result is stored but still counts as empty, so every call on an APK without the entry
 * scans the zip again.
 */
package com.obsalia.gamecommunity.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadApkForPCHelper {

    private static final String FILE_NAME = "apk_url.json";

    private static String mUrl;

    public static String getWebUrl(Context context) {
        // The default is "", so an APK without the file gives an empty string.
        return getWebUrl(context, "");
    }

    public static String getWebUrl(Context context, String defaultUrl) {
        if (!TextUtils.isEmpty(mUrl)) {
            defaultUrl = mUrl;
        } else {
            mUrl = getWebUrlFromApk(context, FILE_NAME);
            if (!TextUtils.isEmpty(mUrl)) {
                defaultUrl = mUrl;
            }
        }
        return defaultUrl;
    }

    private static String getWebUrlFromApk(Context context, String filename) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        // The key is META-INF/apk_url.json, matched with startsWith, so a longer name such as
        // META-INF/apk_url.json.old also matches. Only the first matching entry with content is
        // read.
        String key = "META-INF/" + filename;
        StringBuilder ret = new StringBuilder();
        ZipFile zf = null;
        try {
            zf = new ZipFile(sourceDir);
            Enumeration<?> entries = zf.entries();
            ZipEntry entry;
            String entryName;
            while (entries.hasMoreElements()) {
                entry = (ZipEntry) entries.nextElement();
                entryName = entry.getName();
                if (entryName.startsWith(key) && entry.getSize() > 0) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(zf.getInputStream(entry)));
                    String line;
                    // readLine drops line breaks, so a file's lines are joined with no separator;
                    // the text is returned raw, not parsed as JSON.
                    while((line = br.readLine()) != null){
                        ret.append(line);
                    }
                    br.close();
                    break;
                }
            }
        } catch (IOException e) {
            // After an IOException, whatever was appended before the failure is returned.
            e.printStackTrace();
        } finally {
            if (zf != null) {
                try {
                    zf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret.toString();
    }
}
