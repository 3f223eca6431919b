package cn.jpush.android.service;

import cn.jpush.android.data.DownloadInfo;

// Shows a download's progress, unless quiet, and hands its outcome to the main thread
class DownloadCallback {
	private final DownloadService service;
	private final boolean quiet;
	private final int id;

	DownloadCallback(DownloadService service, boolean quiet, int id) {
		this.service = service;
		this.quiet = quiet;
		this.id = id;
	}

	void onProgress(DownloadInfo info, long done, long total) {
		if (!quiet) {
			service.updateProgressNotification(info, id, done, total);
		}
	}

	void onFinished(DownloadInfo info, int result) {
		service.notificationManager.cancel(id);
		service.uiHandler.obtainMessage(result, info).sendToTarget();
	}
}
