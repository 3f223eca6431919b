package cn.jpush.android.util;

import android.util.Log;

// The SDK's log: each no-argument method writes one line at its level naming the method that called it
public final class Logger {
	private static final String TAG = "PushSDK";

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void error() {
		Log.e(TAG, caller());
	}

	public static void logException() {
		Log.e(TAG, caller());
	}

	public static void warn() {
		Log.w(TAG, caller());
	}

	public static void info() {
		Log.i(TAG, caller());
	}

	public static void trace() {
		Log.v(TAG, caller());
	}

	public static void debug() {
		Log.d(TAG, caller());
	}

	// Frame 0 is this method, 1 the Logger method, 2 its caller
	private static String caller() {
		StackTraceElement frame = new Throwable().getStackTrace()[2];
		return frame.getClassName() + "." + frame.getMethodName();
	}
}
