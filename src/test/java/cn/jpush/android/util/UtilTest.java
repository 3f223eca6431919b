package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import cn.jpush.android.PushConfig;
import cn.jpush.android.data.PushDownloadInfo;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.DownloadService;

import com.common.RequestPermissionsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void permissionHeldOnlyWhenGranted() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(DeviceUtil.hasPermission(app, Manifest.permission.READ_PHONE_STATE));
		assertFalse(DeviceUtil.hasPermission(app, Manifest.permission.RECORD_AUDIO));
	}

	@Test
	public void notificationOpensInstalledAppElseTheFile() {
		PushDownloadInfo installed = new PushDownloadInfo();
		installed.appPackage = app.getPackageName();
		Intent open = DeviceUtil.getNotificationIntent(app, installed, true);
		assertEquals(RequestPermissionsActivity.class.getName(), open.getComponent().getClassName());
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		PushDownloadInfo missing = new PushDownloadInfo();
		missing.appPackage = "com.example.notinstalled";
		missing.filePath = "/sdcard/Download/game.apk";
		Intent install = DeviceUtil.getNotificationIntent(app, missing, false);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(missing.filePath)), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());

		PushMessage picture = new PushMessage();
		picture.filePath = "/sdcard/Download/poster.png";
		assertEquals("image/png", DeviceUtil.getNotificationIntent(app, picture, false).getType());
	}

	@Test
	public void configValidWhenManifestDeclaresServices() {
		assertTrue(PushConfig.isValid(app));
		assertNotEquals(0, PushConfig.notificationIcon);
		assertEquals(app.getApplicationInfo().icon, PushConfig.notificationIcon);

		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, DownloadService.class));
		assertFalse(PushConfig.isValid(app));
	}
}
