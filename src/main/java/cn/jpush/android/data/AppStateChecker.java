/*
 * Turns a push message's JSON text into a PushMessage, or into a PushDownloadInfo when the JSON
 * names an app package, and then routes it. Messages with a url go to ApiHelper.startDownload; the
 * rest become a notification that launches the host app. isInstalled compares an installed
 * package's versionCode with a required one.
 */
package cn.jpush.android.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import cn.jpush.android.api.ApiHelper;
import cn.jpush.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppStateChecker {

	// The package is installed at this versionCode or a newer one
	public static boolean isInstalled(String pkg, int version, Context context) {
		try {
			// A missing package throws NameNotFoundException and counts as not installed. For
			// example, versionCode 12 passes for version 10 but fails for 13.
			return context.getPackageManager().getPackageInfo(pkg, 0).versionCode >= version;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// The message's JSON, whose keys are the field names; null when it does not parse
	public static PushMessage parse(Context context, String msgId, String appId, String apiVersion, String message) {
		try {
			JSONObject json = new JSONObject(message);
			PushMessage msg;
			if (json.has("appPackage")) {
				PushDownloadInfo app = new PushDownloadInfo();
				app.appPackage = json.getString("appPackage");
				app.appVersion = json.optInt("appVersion");
				app.appName = json.optString("appName");
				// optString returns an empty string for a missing key, so hasAppName is false when
				// appName is absent.
				app.hasAppName = app.appName.length() > 0;
				app.fallbackPackageName = json.optString("fallbackPackageName", null);
				// A missing notifyOnDownload means true, while a missing autoInstall means false.
				app.notifyOnDownload = json.optBoolean("notifyOnDownload", true);
				app.autoInstall = json.optBoolean("autoInstall");
				msg = app;
			} else {
				msg = new PushMessage();
			}
			msg.messageId = msgId;
			msg.title = json.optString("title");
			msg.notificationText = json.optString("text");
			// Null rather than empty when the key is absent; dispatch tests for both.
			msg.url = json.optString("url", null);
			msg.silent = json.optBoolean("silent");
			msg.media = json.optBoolean("media");
			msg.rich = json.optBoolean("rich");
			msg.needReport = json.optBoolean("needReport");
			msg.immediate = json.optBoolean("immediate", true);
			return msg;
		} catch (JSONException e) {
			Logger.warn();
			return null;
		}
	}

	// A download goes to the download service; any other message becomes a notification that opens the app
	public static void dispatch(Context context, PushMessage message) {
		// An empty url counts as none and falls through to the notification path.
		if (message.url != null && message.url.length() > 0) {
			ApiHelper.startDownload(context, message);
			return;
		}
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		int id = ApiHelper.getNotificationId(message, 0);
		// The message's kind-0 id names both the PendingIntent and the notification. The
		// notification is null when PushConfig has no icon, and then nothing is posted.
		Notification notification = ApiHelper.buildNotification(context, id, open, message, message.hasRichContent(), false);
		if (notification != null) {
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
		}
	}
}
