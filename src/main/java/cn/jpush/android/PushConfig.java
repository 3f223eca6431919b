package cn.jpush.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import cn.jpush.android.service.DownloadService;
import cn.jpush.android.service.PushService;
import cn.jpush.android.util.Logger;

public final class PushConfig {
	// The small icon of the SDK's notifications: the application's icon
	public static int notificationIcon;

	// The application's manifest declares the SDK's services
	public static boolean isValid(Context context) {
		notificationIcon = context.getApplicationInfo().icon;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getServiceInfo(new ComponentName(context, PushService.class), 0);
			pm.getServiceInfo(new ComponentName(context, DownloadService.class), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error();
			return false;
		}
	}
}
