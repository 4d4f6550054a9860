/*
 * Collects the device's user-installed apps for syncing: each one's label, package name and APK
 * path are read from the package manager, and its icon is exported once as a PNG under the sync
 * folder on external storage. One method turns the results straight into AppInfo entries with
 * URLs; the other returns CSyncAppData records that generateSyncUrlList can turn into AppInfo
 * later. clearTemp deletes the whole sync folder, including exported icons.
 */
package sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CSyncAppDataMng {
	public static String m_strSyncAndroidPngFolder = "androidPng/";
	public static String m_strSyncAndroidApkFolder = "androidApk/";
	public static String m_strSyncPcPngFolder = "pcPng/";
	public static String m_strSyncPcApkFolder = "pcApk/";
	/**
	 * Starts and ends with a separator so it joins the storage root and the subfolder names, which
	 * end in one too.
	 */
	public static String m_strSyncFolder = "/obsaliaGameCommunity/";

	private Context m_context;

	public CSyncAppDataMng(Context context) {
		m_context = context;
	}

	/**
	 * External storage root followed by "/obsaliaGameCommunity/".
	 */
	public static String getSyncFolder() {
		return Environment.getExternalStorageDirectory() + CSyncAppDataMng.m_strSyncFolder;
	}

	/**
	 * Deletes depth first: a directory's children go before the directory itself, since
	 * File.delete does not remove a non-empty directory. Failed deletions are not reported.
	 */
	public void deleteFile(File file) {
		if (file.exists()) { // 判断文件是否存在
			if (file.isFile()) { // 判断是否是文件
				file.delete(); // 删除文件
			} else if (file.isDirectory()) { // 否则如果它是一个目录
				File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
				for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
					this.deleteFile(files[i]); // 把每个文件用这个方法进行迭代
				}
			}
			// Reached for plain files too, after they were already removed above.
			file.delete(); // 删除文件夹
		}
	}

	/**
	 * Same path as getSyncFolder, so every exported icon goes and is rewritten on the next
	 * listing.
	 */
	public void clearTemp() {
		String strTempFolder = Environment.getExternalStorageDirectory() + CSyncAppDataMng.m_strSyncFolder;
		File file = new File(strTempFolder);
		deleteFile(file);
	}

	public ArrayList<CConfig.AppInfo> generateSyncUrlList(List<CSyncAppData> syncAppDataList, String strWebRoot) {
		ArrayList<CConfig.AppInfo> syncAppUrlses = new ArrayList<CConfig.AppInfo>();
		int iDataNum = syncAppDataList.size();
		for (int iloop = 0; iloop < iDataNum; iloop++) {
			CSyncAppData syncAppData = syncAppDataList.get(iloop);

			CConfig.AppInfo syncAppInfo = new CConfig.AppInfo();
			// Plain concatenation: the stored paths are absolute, so a web root without a trailing
			// slash yields exactly one slash between them.
			syncAppInfo.sApkUrl = strWebRoot + syncAppData.strApkStoragePath;
			syncAppInfo.sPngUrl = strWebRoot + syncAppData.strIconStoragePath;
			syncAppInfo.sLabel = syncAppData.strAppLabel;
			syncAppInfo.sPackageName = syncAppData.strPackageName;

			syncAppUrlses.add(syncAppInfo);
		}

		return syncAppUrlses;
	}

	public ArrayList<CConfig.AppInfo> generateSyncAppDataList(String strWebRoot) {
		ArrayList<CConfig.AppInfo> syncAppUrlses = new ArrayList<CConfig.AppInfo>();

		List<PackageInfo> packages = m_context.getPackageManager()
				.getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			PackageInfo packageInfo = packages.get(i);
			// Keeps only apps without FLAG_SYSTEM, skipping system apps.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				String strAppName = packageInfo.applicationInfo.loadLabel(m_context.getPackageManager()).toString();

				boolean bDirReady;
				String strSavePath = Environment.getExternalStorageDirectory() + CSyncAppDataMng.m_strSyncFolder + m_strSyncAndroidPngFolder;
				File fileAppStoreDir = new File(strSavePath);
				if (!fileAppStoreDir.exists()) {
					// Checked per app; if the folder cannot be made, that app is left out of the
					// result.
					bDirReady = fileAppStoreDir.mkdirs();
				} else {
					bDirReady = true;
				}

				if (bDirReady) {
					String strIconSavePath = strSavePath;
					// Icons are named by label, so apps sharing a label share one PNG file.
					strIconSavePath += strAppName;
					strIconSavePath += ".png";
					// The installed APK is referenced where it lies; nothing is copied into the
					// APK subfolder.
					String strApkSavePath = packageInfo.applicationInfo.sourceDir;

					Drawable appIcon = m_context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo);

					File file = new File(strIconSavePath);
					// An existing PNG is kept as is, so an icon changed since the last export
					// stays stale until clearTemp.
					if (!file.exists()) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) appIcon;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 创建字节数组输出流
						// PNG is lossless, so the quality argument 0 is ignored.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);//压缩位图，保存到baos中
						byte[] bytes = baos.toByteArray();

						FileOutputStream fileOutputStream = null;
						try {
							fileOutputStream = new FileOutputStream(file);
							fileOutputStream.write(bytes);
							fileOutputStream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					CConfig.AppInfo syncAppInfo = new CConfig.AppInfo();
					// Both URLs are web root plus absolute device path, as in generateSyncUrlList.
					syncAppInfo.sApkUrl = strWebRoot + strApkSavePath;
					syncAppInfo.sPngUrl = strWebRoot + strIconSavePath;
					syncAppInfo.sLabel = strAppName;
					syncAppInfo.sPackageName = packageInfo.packageName;

					syncAppUrlses.add(syncAppInfo);
				}
			}
		}

		return syncAppUrlses;
	}

	/**
	 * Same scan as the overload above, but returns raw device paths and loads an icon only when
	 * its PNG is missing.
	 */
	public List<CSyncAppData> generateSyncAppDataList() {
		List<CSyncAppData> listSyncData = new ArrayList<CSyncAppData>();

		List<PackageInfo> packages = m_context
				.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packages.size(); i++) {
			// Created for every package but added only for user apps whose folder is ready.
			CSyncAppData syncAppData = new CSyncAppData();

			PackageInfo packageInfo = packages.get(i);
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				String strAppName = packageInfo.applicationInfo.loadLabel(m_context.getPackageManager()).toString();

				boolean bDirReady;
				String strSavePath = Environment.getExternalStorageDirectory() + CSyncAppDataMng.m_strSyncFolder + m_strSyncAndroidPngFolder;
				File fileAppStoreDir = new File(strSavePath);
				if (!fileAppStoreDir.exists()) {
					bDirReady = fileAppStoreDir.mkdirs();
				} else {
					bDirReady = true;
				}

				if (bDirReady) {
					String strIconSavePath = strSavePath;
					strIconSavePath += strAppName;
					strIconSavePath += ".png";
					String strApkSavePath = packageInfo.applicationInfo.sourceDir;

					syncAppData.strApkStoragePath = strApkSavePath;
					syncAppData.strAppLabel = strAppName;
					syncAppData.strPackageName = packageInfo.packageName;

					File file = new File(strIconSavePath);
					if (!file.exists()) {
						Drawable appIcon = m_context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo);
						// Drawn on a bitmap: an icon need not be a BitmapDrawable (adaptive icons, API 26+).
						Bitmap bitmap = Bitmap.createBitmap(appIcon.getIntrinsicWidth(), appIcon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						// Bounds matching the bitmap make the drawable fill it at its intrinsic
						// size.
						appIcon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
						appIcon.draw(new Canvas(bitmap));
						ByteArrayOutputStream baos = new ByteArrayOutputStream(); // 创建字节数组输出流
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);//压缩位图，保存到baos中
						byte[] bytes = baos.toByteArray();

						FileOutputStream fileOutputStream = null;
						try {
							fileOutputStream = new FileOutputStream(file);
							fileOutputStream.write(bytes);
							fileOutputStream.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Set even when writing the PNG failed, so the file at this path may not
					// exist.
					syncAppData.strIconStoragePath = strIconSavePath;

					listSyncData.add(syncAppData);
				}
			}
		}

		return listSyncData;
	}
}
