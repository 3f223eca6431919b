/*
 * Robolectric tests that walk the push path: a host broadcast into PushReceiver,
 * AppStateChecker.parse turning a JSON payload into a plain PushMessage or a PushDownloadInfo, and
 * dispatch either posting a notification or starting DownloadService. They also cover the offline
 * case, where a download is parked in PushReceiver.pendingMessage, and the download record that
 * DownloadNotifier stores by package. PushConfig.notificationIcon and PushReceiver.pendingMessage
 * are static and outlive a test, so setUp resets both before each test.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jpush.android.PushConfig;
import cn.jpush.android.api.ApiHelper;
import cn.jpush.android.data.AppStateChecker;
import cn.jpush.android.data.DownloadNotifier;
import cn.jpush.android.data.PushDownloadInfo;
import cn.jpush.android.data.PushMessage;

import com.common.RequestPermissionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private NotificationManager notifications;

	@Before
	public void setUp() {
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Zero lets the first test prove that the broadcast path itself set the icon, not a value
		// left behind by an earlier PushConfig.isValid call.
		PushConfig.notificationIcon = 0;
		// Cleared so the assertSame in the offline test can only match the message that test
		// parked.
		PushReceiver.pendingMessage = null;
	}

	// Every action name that PushReceiver compares is masked and blank: a host broadcast takes the
	// message branch, whose message id is read under a blank extra key, and stops there.
	@Test
	public void hostBroadcastIsCheckedAndStopsAtTheBlankMessageId() {
		Robolectric.buildService(PushService.class).create();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(app, PushReceiver.class));
		// The broadcast is queued on the main looper and is not delivered until the looper idles,
		// so the checks below would run too early without this.
		shadowOf(app.getMainLooper()).idle();

		// The icon now equals the application icon, which shows the receiver ran its config check
		// before it stopped.
		assertEquals(app.getApplicationInfo().icon, PushConfig.notificationIcon);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void plainMessageNotifiesAndDownloadReachesDownloadService() {
		// setUp zeroed the icon, so isValid runs first to load it before any notification is
		// built.
		PushConfig.isValid(app);
		PushMessage plain = AppStateChecker.parse(app, "m1", "app", "1", "{\"title\":\"Hi\",\"text\":\"News\"}");
		AppStateChecker.dispatch(app, plain);
		// Looks the notification up by the id ApiHelper derives from the message, with 0 as the
		// second argument.
		Notification shown = shadowOf(notifications).getNotification(ApiHelper.getNotificationId(plain, 0));
		assertEquals("Hi", shadowOf(shown).getContentTitle().toString());
		assertEquals(RequestPermissionsActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

		// A url together with appPackage makes parse return a download, and dispatch then starts a
		// service instead of posting a notification.
		PushMessage download = AppStateChecker.parse(app, "m2", "app", "1",
				"{\"title\":\"Game\",\"url\":\"http://127.0.0.1:1/game.apk\",\"appPackage\":\"com.example.game\"}");
		AppStateChecker.dispatch(app, download);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		// create() does not handle the intent, so onHandleIntent is called by hand and runs
		// synchronously on the test thread.
		DownloadService service = Robolectric.buildIntentService(DownloadService.class, started).create().get();
		service.onHandleIntent(started);
		assertEquals("m2", service.currentTask.messageId);
		assertTrue(service.currentTask.isAppDownload());
		// The storage state is compared with a masked, blank name: the download stops there
		shadowOf(app.getMainLooper()).idle();
		// The toast is shown by way of the main looper, so it is only readable after the idle
		// above.
		assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void parseTellsDownloadsFromPlainMessagesAndRejectsBadJson() {
		PushMessage app1 = AppStateChecker.parse(app, "m3", "app", "1",
				"{\"url\":\"http://h/a.apk\",\"appPackage\":\"com.example.game\",\"appVersion\":7,"
						+ "\"appName\":\"Game\",\"autoInstall\":true,\"immediate\":false}");
		PushDownloadInfo info = (PushDownloadInfo) app1;
		assertEquals("m3", info.messageId);
		assertEquals(7, info.appVersion);
		// notifyOnDownload is not in the JSON, so it holds by default; the other two come from
		// appName and autoInstall.
		assertTrue(info.hasAppName && info.autoInstall && info.notifyOnDownload);
		assertFalse(info.immediate);

		// With no url the result is a plain PushMessage; immediate is absent here and still reads
		// true, while the JSON gives immediate false in the case above.
		PushMessage plain = AppStateChecker.parse(app, "m4", "app", "1", "{\"text\":\"News\",\"rich\":true}");
		assertFalse(plain instanceof PushDownloadInfo);
		assertTrue(plain.immediate && plain.hasRichContent());
		assertNull(plain.url);

		// Input that is not JSON makes parse return null rather than throw.
		assertNull(AppStateChecker.parse(app, "m5", "app", "1", "not json"));
	}

	@Test
	public void offlineDownloadWaitsAsPendingMessage() {
		PushMessage message = new PushMessage();
		// No active network makes the device look offline to startDownload.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ApiHelper.startDownload(app, message);
		assertSame(message, PushReceiver.pendingMessage);
		// Offline, the message waits in the static slot and no DownloadService is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadRecordIsReadBackByPackage() {
		PushDownloadInfo info = new PushDownloadInfo();
		info.messageId = "m6";
		DownloadNotifier.notifyDownloaded(app, info, "com.example.game", "Game");
		// The record for a package is the message id that was saved with it; a package with no
		// record gives null.
		assertEquals("m6", DownloadNotifier.getRecord(app, "com.example.game"));
		assertNull(DownloadNotifier.getRecord(app, "com.example.other"));
	}
}
