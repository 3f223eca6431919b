/*
 * Robolectric tests for PushService's outbox and keep-alive alarm, driven through
 * ServiceInterface. ServiceInterface calls only queue intents through startService, so deliver
 * passes each queued intent to the live service before the test checks the result. The outbox is a
 * JSON array string in PrefsUtil preferences, and the alarm state is static on PushService, so
 * both can be read directly after delivery.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.util.PrefsUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	private void deliver(PushService service) {
		// Robolectric records started services but never hands the intents to an instance; this
		// drains the queue until getNextStartedService returns null.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			service.onStartCommand(intent, 0, 1);
		}
	}

	@Test
	public void reportsAndCommandsWaitInTheOutbox() throws Exception {
		PushService service = Robolectric.buildService(PushService.class).create().get();
		ServiceInterface.reportAction("m1", 1002, app);
		ServiceInterface.sendCommand(app, ErrorMessages.packageAdded("com.example.game"));
		deliver(service);

		// "[]" as the default keeps the parse from failing when nothing has been saved yet.
		JSONArray outbox = new JSONArray(PrefsUtil.get(app).getString(PushService.KEY_OUTBOX, "[]"));
		// Entries keep arrival order: the report first, then the command.
		assertEquals(2, outbox.length());
		assertEquals("m1", outbox.getJSONObject(0).getString(PushService.EXTRA_MESSAGE_ID));
		assertEquals(1002, outbox.getJSONObject(0).getInt(PushService.EXTRA_CODE));
		assertEquals(ErrorMessages.packageAdded("com.example.game"),
				outbox.getJSONObject(1).getString(PushService.EXTRA_COMMAND));
	}

	@Test
	public void restartArmsKeepAliveAndNetworkLossOrDestroyDisarms() {
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
		assertFalse(ServiceInterface.isStopped(app));
		ServiceInterface.restart(app);
		deliver(controller.get());
		assertTrue(PushService.alarmOn && PushService.isAlarmEnabled());
		// The keep-alive alarm fires its PendingIntent back at PushService itself.
		assertEquals(PushService.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());

		ServiceInterface.onNetworkDisconnected(app);
		deliver(controller.get());
		// Losing the network clears the flag and cancels the alarm, so none is left scheduled.
		assertFalse(PushService.alarmOn);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());

		controller.destroy();
		// Destroy turns the alarm off and marks the service stopped, the reverse of the state seen
		// after create.
		assertFalse(PushService.isAlarmEnabled());
		assertTrue(ServiceInterface.isStopped(app));
	}
}
