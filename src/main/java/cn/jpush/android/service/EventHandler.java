package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

// Tells the user, on the main thread, why DownloadService could not start a download
final class EventHandler extends Handler {
	static final int NO_STORAGE = 0;
	private final Context context;

	EventHandler(DownloadService service, Context context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == NO_STORAGE) {
			Toast.makeText(context, "External storage is not available", Toast.LENGTH_LONG).show();
		}
	}
}
