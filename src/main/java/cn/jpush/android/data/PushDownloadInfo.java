/*
 * parse fills these fields only when the JSON has an appPackage key, and isAppDownload then
 * reports true.
 */
package cn.jpush.android.data;

// A message that downloads an app
public class PushDownloadInfo extends PushMessage {
	public String appPackage;
	public int appVersion;
	public String appName;
	public boolean hasAppName;
	public String fallbackPackageName;
	public boolean notifyOnDownload;
	public boolean autoInstall;

	@Override
	public boolean isAppDownload() {
		return true;
	}
}
