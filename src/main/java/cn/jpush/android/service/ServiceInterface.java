/*
 * Builds explicit intents to PushService, each with an action that its onStartCommand sorts on,
 * and to DownloadService, with the task as a Serializable extra. All alarm restarts of PushService
 * go through one shared PendingIntent.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.jpush.android.data.DownloadInfo;

// Explicit intents to the SDK's services
public final class ServiceInterface {

	public static void startDownload(Context context, DownloadInfo info) {
		Intent intent = new Intent(context, DownloadService.class);
		// DownloadService and the tests read the task back under this same strings entry.
		intent.putExtra(DownloadService.strings[5], info);
		context.startService(intent);
	}

	public static void reportAction(String msgId, int code, Context context) {
		context.startService(intent(context, PushService.ACTION_REPORT)
				.putExtra(PushService.EXTRA_MESSAGE_ID, msgId).putExtra(PushService.EXTRA_CODE, code));
	}

	public static void sendCommand(Context context, String command) {
		context.startService(intent(context, PushService.ACTION_COMMAND).putExtra(PushService.EXTRA_COMMAND, command));
	}

	public static void restart(Context context) {
		context.startService(intent(context, PushService.ACTION_RESTART));
	}

	public static void restartDelayed(Context context, int ms) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The keep-alive alarm uses the same PendingIntent, so this one-shot alarm replaces it
		// until the restart re-arms the repeating one.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ms, restartOperation(context));
	}

	public static boolean isStopped(Context context) {
		// Reads the process-wide flag set in PushService.onCreate, so this is true until the
		// service has been created in this process; context is not read.
		return !PushService.statusOn;
	}

	public static void onNetworkConnected(Context context) {
		context.startService(intent(context, PushService.ACTION_NETWORK_UP));
	}

	public static void onNetworkDisconnected(Context context) {
		context.startService(intent(context, PushService.ACTION_NETWORK_DOWN));
	}

	static Intent intent(Context context, String action) {
		return new Intent(context, PushService.class).setAction(action);
	}

	// The alarms' restart of PushService: the delayed restart and the keep-alive alarm share it
	static PendingIntent restartOperation(Context context) {
		// Request code 0 and the same action make every call return an equal PendingIntent, so set
		// and cancel both act on a single alarm.
		return PendingIntent.getService(context, 0, intent(context, PushService.ACTION_RESTART),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
