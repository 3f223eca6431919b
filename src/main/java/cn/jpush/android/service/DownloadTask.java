/*
 * Runs one download to the end inside its constructor, resuming from a byte count that the
 * caller's Bundle keeps under the url. It then gives one of four result codes to
 * DownloadCallback.onFinished. The callback gets progress after every chunk written.
 */
package cn.jpush.android.service;

import android.os.Bundle;
import android.os.Environment;

import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads a task's url into the downloads folder of external storage, on the calling thread
final class DownloadTask {
	static final int DONE = 0;
	static final int NETWORK_LOST = 1;
	static final int FAILED = 2;
	static final int NOT_WRITABLE = 3;
	// Set by PushReceiver as the network comes and goes
	static boolean networkConnected = true;

	/**
	 * NOT_WRITABLE and DONE are final; only a dropped network or a failed request is worth another
	 * try.
	 */
	static boolean canRetry(int result) {
		return result == NETWORK_LOST || result == FAILED;
	}

	DownloadTask(DownloadService service, DownloadInfo info, Bundle extras, DownloadCallback callback, int timeoutMs) {
		int result = download(info, extras, callback, timeoutMs);
		// Only a lost network keeps the task in DownloadService.downloadQueue for a later start;
		// done, failed and unwritable tasks leave the queue.
		if (result != NETWORK_LOST) {
			DownloadService.downloadQueue.remove(info);
		}
		callback.onFinished(info, result);
	}

	// Resumes from the bytes that extras records under the url
	private static int download(DownloadInfo info, Bundle extras, DownloadCallback callback, int timeoutMs) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// The file name is the url's last path segment, or the url's hash in decimal when the url
		// ends in a slash.
		String name = info.url.substring(info.url.lastIndexOf('/') + 1);
		File file = new File(dir, name.length() > 0 ? name : String.valueOf(info.url.hashCode()));
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return NOT_WRITABLE;
		}
		long done = extras.getLong(info.url, 0L);
		// A recorded count that doesn't match the file's length restarts from byte 0.
		if (done != file.length()) {
			done = 0L;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(info.url).openConnection();
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				if (code != HttpURLConnection.HTTP_OK) {
					return FAILED;
				}
				// A 200 answer ignores the Range, so the count resets and the file is overwritten
				// rather than appended to.
				done = 0L;
			}
			// For example, resuming at 5000 with a Content-Length of 15000 gives a total of 20000;
			// an unknown length gives -1.
			long total = connection.getContentLength() < 0 ? -1L : done + connection.getContentLength();
			OutputStream out;
			try {
				out = new FileOutputStream(file, done > 0);
			} catch (IOException e) {
				return NOT_WRITABLE;
			}
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int n;
				// The flag is checked before every read, so a network loss stops the copy after
				// the current chunk.
				while (networkConnected && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					extras.putLong(info.url, done);
					callback.onProgress(info, done, total);
				}
			} finally {
				out.close();
				in.close();
			}
			// A copy cut short by the flag becomes an IOException, so the catch below returns
			// NETWORK_LOST and marks autoResume.
			if (!networkConnected) {
				throw new IOException("network lost");
			}
		} catch (IOException e) {
			Logger.logException();
			if (networkConnected) {
				return FAILED;
			}
			info.autoResume = true;
			return NETWORK_LOST;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Dropping the count makes a later download of the same url start from byte 0.
		extras.remove(info.url);
		info.filePath = file.getPath();
		return DONE;
	}
}
