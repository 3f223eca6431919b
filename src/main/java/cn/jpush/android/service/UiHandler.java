/*
 * Receives the messages from DownloadCallback.onFinished on the main looper: what holds the
 * DownloadTask result and obj holds the task.
 */
package cn.jpush.android.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.ApiHelper;
import cn.jpush.android.data.DownloadInfo;

// Takes a download's outcome on the main thread: 0 done, else the result to show
final class UiHandler extends Handler {
	private final DownloadService service;

	UiHandler(DownloadService service) {
		super(Looper.getMainLooper());
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		DownloadInfo info = (DownloadInfo) msg.obj;
		if (msg.what == DownloadTask.DONE) {
			DownloadService.handleDownloadComplete(service, info);
		} else {
			// NETWORK_LOST, FAILED and NOT_WRITABLE are all shown under the message's kind-0 id,
			// the one its result notification uses.
			DownloadService.showDownloadResult(service, ApiHelper.getNotificationId(info, 0), info, msg.what);
		}
	}
}
