/*
 * Handles DownloadManager broadcasts. When a download completes, it looks the download up by id
 * and passes its local URI to the App instance. It then takes the package recorded for that id
 * from CCommunityApkCatcher, removes the task, and starts installation if the auto-install setting
 * is on; that setting defaults to true. A notification click opens the system downloads screen
 * instead. Any exception is caught and printed, so a failure ends the handling quietly.
 */
package com.obsalia.gamecommunity.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.obsalia.gamecommunity.App;
import com.obsalia.gamecommunity.listener.CDownloadTaskInfo;
import com.obsalia.gamecommunity.utils.CCommunityApkCatcher;
import com.obsalia.gamecommunity.utils.SPHelper;

public class CDownloadManagerCompleteReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) { // 下载完成
				DownloadManager.Query query = new DownloadManager.Query();
				// Defaults to 0 when the extra is absent, and the query then filters on id 0.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				query.setFilterById(id);
				Cursor c = dm.query(query);
				if (c.moveToFirst()) {
					String filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (filename != null) {
						CDownloadTaskInfo downloadTaskInfo = new CDownloadTaskInfo();
						downloadTaskInfo.id = id;
						downloadTaskInfo.strPath = filename;
						App AppInstance = App.getInstance();
						if (AppInstance != null) {
							AppInstance.notifyDownloadManagerReceiver(downloadTaskInfo);
						}
						// The package is read before removeDownloadTask drops this id, so
						// resolveApkInstallation still gets the name.
						String strPackageName = CCommunityApkCatcher.getDownloadTaskPackage(context, downloadTaskInfo.id);
						CCommunityApkCatcher.removeDownloadTask(context, downloadTaskInfo.id);
						boolean isAutoInstallOption = SPHelper.readBoolean(context, "settingAutoInstall", true);
						if (isAutoInstallOption) {
							CCommunityApkCatcher.resolveApkInstallation(context, strPackageName);
						}
					}
				}
				c.close();
			} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) { // 下载中点击
				Intent intentViewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
				// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
				intentViewDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Skipped when no activity handles ACTION_VIEW_DOWNLOADS, which avoids
				// ActivityNotFoundException.
				if (intentViewDownloads.resolveActivity(context.getPackageManager()) != null) {
					context.startActivity(intentViewDownloads);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
