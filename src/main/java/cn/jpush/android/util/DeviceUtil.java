package cn.jpush.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.PushDownloadInfo;

import java.io.File;

public final class DeviceUtil {
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	// The app holds this permission
	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// A receiver of this application, or of any when ownOnly is false, answers the action
	public static boolean hasReceiver(Context context, String action, boolean ownOnly) {
		Intent intent = new Intent(action);
		if (ownOnly) {
			intent.setPackage(context.getPackageName());
		}
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}

	public static void launchApp(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	// What a tap on a finished download opens: the installed app, else the file itself
	public static Intent getNotificationIntent(Context context, DownloadInfo info, boolean newTask) {
		Intent intent = null;
		if (info.isAppDownload()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(((PushDownloadInfo) info).appPackage);
		}
		if (intent == null) {
			String path = info.getFilePath();
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), type);
		}
		if (newTask) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static void openContent(Context context, DownloadInfo info) {
		context.startActivity(getNotificationIntent(context, info, true));
	}

	public static void installApk(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), APK_TYPE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// The package's installer of record is source
	public static boolean checkInstallSource(Context context, String pkg, String source) {
		try {
			return source.equals(context.getPackageManager().getInstallerPackageName(pkg));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
