package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

// The SDK's preferences, opened once for the application
public final class PrefsUtil {
	private static final String NAME = "push_sdk";
	private static Context appContext;
	private static SharedPreferences prefs;

	public static void init(Context context) {
		Context app = context.getApplicationContext();
		if (app != appContext) {
			appContext = app;
			prefs = app.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		}
	}

	public static SharedPreferences get(Context context) {
		init(context);
		return prefs;
	}

	// The application context, or null before init
	public static Context getContext() {
		return appContext;
	}
}
