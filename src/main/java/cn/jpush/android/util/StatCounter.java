/*
 * Reads and overwrites two integer counters through PrefsUtil.get, which also initializes
 * PrefsUtil. A counter that was never written reads 0, and a caller increments one by reading and
 * then setting it.
 */
package cn.jpush.android.util;

import android.content.Context;

// Connection counts kept in the SDK's preferences
public final class StatCounter {
	private static final String KEY_DISCONNECT = "disconnect_count";
	private static final String KEY_RECONNECT = "reconnect_count";

	public static int getDisconnectCount(Context context) {
		return PrefsUtil.get(context).getInt(KEY_DISCONNECT, 0);
	}

	/**
	 * apply writes to disk in the background, but a following get already sees the new value.
	 */
	public static void setDisconnectCount(Context context, int count) {
		PrefsUtil.get(context).edit().putInt(KEY_DISCONNECT, count).apply();
	}

	public static int getReconnectCount(Context context) {
		return PrefsUtil.get(context).getInt(KEY_RECONNECT, 0);
	}

	public static void setReconnectCount(Context context, int count) {
		PrefsUtil.get(context).edit().putInt(KEY_RECONNECT, count).apply();
	}
}
