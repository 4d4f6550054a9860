/*
 * Per-app record of label, package name, APK path and icon path.
 */
package sync;

public class CSyncAppData {
	public String strApkStoragePath = "";
	public String strIconStoragePath = "";
	public String strAppLabel = "";
	public String strPackageName = "";
}
