package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.service.PushReceiver;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.DeviceUtil;
import cn.jpush.android.util.PrefsUtil;

import java.util.HashMap;

public final class ApiHelper {

	// One id per message and kind: 0 the result, 1 the progress
	public static int getNotificationId(DownloadInfo info, int kind) {
		return notificationId(info.messageId, kind);
	}

	private static int notificationId(String messageId, int kind) {
		return String.valueOf(messageId).hashCode() * 2 + kind;
	}

	// The message's notification, opening tap as a broadcast or an activity; null without an icon
	public static Notification buildNotification(Context context, int id, Intent tap, DownloadInfo info, boolean rich, boolean broadcast) {
		if (PushConfig.notificationIcon == 0) {
			return null;
		}
		PendingIntent pending = broadcast
				? PendingIntent.getBroadcast(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT)
				: PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(PushConfig.notificationIcon)
				.setContentTitle(info.title)
				.setContentText(info.notificationText)
				.setAutoCancel(true)
				.setContentIntent(pending);
		if (rich) {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(info.notificationText));
		}
		return builder.build();
	}

	// Resource ids found by name in the app's resources; names not found are left out
	public static HashMap<String, Integer> getResourceIds(String type, String[] names) {
		HashMap<String, Integer> ids = new HashMap<String, Integer>();
		Context context = PrefsUtil.getContext();
		for (String name : names) {
			int id = context.getResources().getIdentifier(name, type, context.getPackageName());
			if (id != 0) {
				ids.put(name, id);
			}
		}
		return ids;
	}

	// Cancels the install notification of the message
	public static void onAppInstalled(Context context, String msgId) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId(msgId, 0));
	}

	// Downloads now with a network, else keeps the task until PushReceiver sees one
	public static void startDownload(Context context, DownloadInfo info) {
		if (DeviceUtil.isConnected(context)) {
			ServiceInterface.startDownload(context, info);
			PushReceiver.pendingMessage = null;
		} else {
			PushReceiver.pendingMessage = info;
		}
	}
}
