package cn.jpush.android.util;

import android.content.Context;

public final class RegistrationUtil {
	private static final String KEY_REGISTRATION = "registration_id";

	// Forgets the stored registration so that the service registers anew
	public static void reset(Context context) {
		PrefsUtil.get(context).edit().remove(KEY_REGISTRATION).apply();
	}
}
