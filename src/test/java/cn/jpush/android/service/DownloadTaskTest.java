/*
 * Runs DownloadTask against a local HTTP server that serves a 20000-byte file at /game.bin. The
 * server answers a Range header with 206 and any other path with 404. A DownloadCallback subclass
 * records the last progress and the result instead of touching notifications. Each task is queued
 * in DownloadService.downloadQueue first, so the rules for removing it can be checked.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import cn.jpush.android.data.DownloadInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] data = new byte[20000];
	private HttpServer server;
	private String range;
	private DownloadService service;
	private final Bundle extras = new Bundle();
	private long lastDone;
	private long lastTotal;
	private int result = -1;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < data.length; i++) {
			// The bytes cycle through all 256 values, so an offset error in a resume shows up in
			// the byte comparison.
			data[i] = (byte) i;
		}
		// Port 0 takes a free port, which task builds into each url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			range = exchange.getRequestHeaders().getFirst("Range");
			if (!exchange.getRequestURI().getPath().equals("/game.bin")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Stripping the non-digits from bytes=5000- leaves the offset 5000, and the 206 body
			// is then the remaining 15000 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data, from, data.length - from);
			}
		});
		server.start();
		service = Robolectric.buildService(DownloadService.class).create().get();
		// The queue and the network flag are static, so each test starts from an empty queue and a
		// connected network.
		DownloadService.downloadQueue.clear();
		DownloadTask.networkConnected = true;
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Restores the flag so that the lost-network test does not carry over into later tests.
		DownloadTask.networkConnected = true;
	}

	private DownloadInfo task(String path) {
		DownloadInfo info = new DownloadInfo();
		info.messageId = path;
		info.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		DownloadService.downloadQueue.offer(info);
		return info;
	}

	private void run(DownloadInfo info) {
		// A quiet callback with progress id 1 and a 3000 ms timeout. Both methods are overridden,
		// so nothing is cancelled or posted to the UI handler.
		new DownloadTask(service, info, extras, new DownloadCallback(service, true, 1) {
			@Override
			void onProgress(DownloadInfo task, long done, long total) {
				lastDone = done;
				lastTotal = total;
			}

			@Override
			void onFinished(DownloadInfo task, int outcome) {
				result = outcome;
			}
		}, 3000);
	}

	@Test
	public void downloadsFileWithProgress() throws Exception {
		DownloadInfo info = task("/game.bin");
		run(info);
		assertEquals(0, result);
		assertEquals(data.length, lastDone);
		// A known Content-Length makes the total equal to the full 20000 bytes.
		assertEquals(data.length, lastTotal);
		assertArrayEquals(data, Files.readAllBytes(new File(info.getFilePath()).toPath()));
		assertFalse(DownloadService.downloadQueue.contains(info));
	}

	@Test
	public void resumesFromRecordedBytesWithRange() throws Exception {
		DownloadInfo info = task("/game.bin");
		File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "game.bin"))) {
			out.write(Arrays.copyOf(data, 5000));
		}
		// The 5000 recorded bytes match the 5000-byte file, so the task sends bytes=5000- and
		// appends the rest.
		extras.putLong(info.url, 5000);
		run(info);
		assertEquals("bytes=5000-", range);
		assertEquals(0, result);
		assertArrayEquals(data, Files.readAllBytes(new File(info.getFilePath()).toPath()));
	}

	@Test
	public void missingFileFailsAndMayBeRetried() {
		DownloadInfo info = task("/missing.bin");
		run(info);
		// A 404 is neither 200 nor 206, which gives FAILED (2). That result may be retried, unlike
		// NOT_WRITABLE (3), but the task still leaves the queue.
		assertEquals(2, result);
		assertTrue(DownloadTask.canRetry(result));
		assertFalse(DownloadTask.canRetry(3));
		assertFalse(DownloadService.downloadQueue.contains(info));
	}

	@Test
	public void lostNetworkKeepsTaskQueuedUntilItReturns() {
		DownloadInfo info = task("/game.bin");
		// With the flag off before the copy loop, the request succeeds but no byte is read. The
		// result is NETWORK_LOST (1), and the task stays queued.
		DownloadTask.networkConnected = false;
		run(info);
		assertEquals(1, result);
		assertTrue(info.autoResume);
		assertTrue(DownloadService.hasPendingDownloads());

		// processQueue starts DownloadService again for the queued task, which empties the queue.
		DownloadService.processQueue(app);
		assertEquals(info.messageId, ((DownloadInfo) shadowOf(app).getNextStartedService()
				.getSerializableExtra(DownloadService.strings[5])).messageId);
		assertFalse(DownloadService.hasPendingDownloads());
	}
}
