package cn.jpush.android.service;

// The command texts that tell the push service of package changes
public final class ErrorMessages {
	public static String packageAdded(String pkg) {
		return "package_added:" + pkg;
	}

	public static String packageRemoved(String pkg) {
		return "package_removed:" + pkg;
	}
}
