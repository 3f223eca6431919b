package cn.jpush.android.data;

import android.content.Context;

import cn.jpush.android.util.PrefsUtil;

// Keeps, under an app's package name, which message downloaded it, for when the app is installed
public final class DownloadNotifier {
	private static final String PREFIX = "download_";

	public static void notifyDownloaded(Context context, DownloadInfo info, String pkg, String appName) {
		PrefsUtil.get(context).edit().putString(PREFIX + pkg, info.messageId).apply();
	}

	public static String getRecord(Context context, String pkg) {
		return PrefsUtil.get(context).getString(PREFIX + pkg, null);
	}
}
