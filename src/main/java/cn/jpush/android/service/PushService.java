/*
 * Runs as a sticky service whose onStartCommand sorts intents by action. Reports and commands are
 * appended as JSON objects to the outbox array. Every other action re-arms the keep-alive alarm,
 * except network_down, which disarms it. Static flags mirror whether the service is running and
 * whether the alarm is armed.
 */
package cn.jpush.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Takes ServiceInterface's intents: keeps the keep-alive alarm and queues reports and commands in an
// outbox in the SDK's preferences. The connection to the push server that sends them is not part of this code.
public class PushService extends Service {
	static final String ACTION_RESTART = "restart";
	static final String ACTION_REPORT = "report";
	static final String ACTION_COMMAND = "command";
	static final String ACTION_NETWORK_UP = "network_up";
	static final String ACTION_NETWORK_DOWN = "network_down";
	static final String EXTRA_MESSAGE_ID = "msg_id";
	static final String EXTRA_CODE = "code";
	static final String EXTRA_COMMAND = "command";
	static final String KEY_OUTBOX = "outbox";
	private static final String KEY_ALARM = "alarm_enabled";
	/**
	 * 300000 ms: the first restart comes five minutes after arming, then roughly every five
	 * minutes, since the repeat is inexact.
	 */
	private static final long KEEP_ALIVE_MS = 5 * 60 * 1000L;

	// A LocationFetcher is collecting
	public static boolean pollEnabled;
	// The service is running
	public static boolean statusOn;
	// The keep-alive alarm is armed
	public static boolean alarmOn;

	public static boolean isAlarmEnabled() {
		Context context = PrefsUtil.getContext();
		// False while PrefsUtil has no context yet, so the alarm reads as off before init.
		return context != null && PrefsUtil.get(context).getBoolean(KEY_ALARM, false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		statusOn = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// After the system restarts a sticky service it delivers a null intent, which counts as a
		// restart and re-arms the alarm.
		String action = intent == null ? ACTION_RESTART : intent.getAction();
		try {
			if (ACTION_REPORT.equals(action)) {
				queue(new JSONObject().put(EXTRA_MESSAGE_ID, intent.getStringExtra(EXTRA_MESSAGE_ID))
						.put(EXTRA_CODE, intent.getIntExtra(EXTRA_CODE, 0)));
			} else if (ACTION_COMMAND.equals(action)) {
				queue(new JSONObject().put(EXTRA_COMMAND, intent.getStringExtra(EXTRA_COMMAND)));
			} else {
				setAlarm(!ACTION_NETWORK_DOWN.equals(action));
			}
		} catch (JSONException e) {
			Logger.logException();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		setAlarm(false);
		// Disarming in setAlarm leaves this preference true; only here is it reset.
		PrefsUtil.get(this).edit().putBoolean(KEY_ALARM, false).apply();
		statusOn = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void queue(JSONObject entry) throws JSONException {
		SharedPreferences prefs = PrefsUtil.get(this);
		// A missing outbox starts from an empty array. Each call reads, appends and rewrites the
		// whole array; for example, one report entry becomes two after a command.
		JSONArray outbox = new JSONArray(prefs.getString(KEY_OUTBOX, "[]")).put(entry);
		prefs.edit().putString(KEY_OUTBOX, outbox.toString()).apply();
	}

	// Arms or disarms the alarm that restarts the service
	private void setAlarm(boolean on) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent restart = ServiceInterface.restartOperation(this);
		if (on) {
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + KEEP_ALIVE_MS, KEEP_ALIVE_MS, restart);
			PrefsUtil.get(this).edit().putBoolean(KEY_ALARM, true).apply();
		} else {
			// Cancels by the shared restart PendingIntent, which also drops a pending restart
			// scheduled by ServiceInterface.restartDelayed.
			alarmManager.cancel(restart);
		}
		alarmOn = on;
	}
}
