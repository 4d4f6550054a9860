/*
 * Turns package install, removal and replace broadcasts into two steps: it first forwards the
 * action and package name to the App instance, then deletes the downloaded APK for that package if
 * the package is listed in the semicolon-separated autoDeleteApk preference.
 */
package com.obsalia.gamecommunity.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.utils.FileHelper;
import com.obsalia.gamecommunity.utils.SPHelper;

import java.io.File;

public class AppInstallReceiver extends BroadcastReceiver {
	void delApks(Context context, String strPackage)
	{
		String strApks = SPHelper.readString(context, "autoDeleteApk");
		// A limit of -1 keeps trailing empty entries, so "a;b;" splits into "a", "b" and an empty
		// string that matches no real package name.
		String apks[] = strApks.split(";", -1);
		for (int i = 0; i < apks.length; i++) {
			if (strPackage.equals(apks[i])) {
				String strApkPath = FileHelper.DOWNLOAD_APK_PATH + File.separator + apks[i] + ".apk";
				FileHelper.delFile(strApkPath);
			}
		}
		// Removes the "pkg;" token from the stored text, so "a;b;" with package a is saved back as
		// "b;".
		String str2Del = strPackage + ";";
		SPHelper.saveString(context, "autoDeleteApk", strApks.replace(str2Del, ""));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String strPackageName = intent.getData().getSchemeSpecificPart();
		String strAction = intent.getAction();
		App.getInstance().notifyAppInstallStatus(strAction, strPackageName);
		if (strAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
			delApks(context, strPackageName);
		}
		if (strAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			delApks(context, strPackageName);
		}
		if (strAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			delApks(context, strPackageName);
		}
	}
}
