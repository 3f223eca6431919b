package com.example.localpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        UnityPlayer.currentActivity = null;
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences("Notification", Context.MODE_PRIVATE);
    }

    private void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private Intent alarmIntent(int id, boolean repeat) {
        return new Intent(app, AlarmReceiver.class).putExtra("id", id).putExtra("title", "Energy")
                .putExtra("content", "Your energy is full").putExtra("repeat", repeat);
    }

    @Test
    public void registerSchedulesAtDelayAndSaves() {
        startGame();
        long before = System.currentTimeMillis();
        AlarmReceiver.Register(3, "energy", "Energy", "full", 60, false);
        AlarmReceiver.Register(4, "daily", "Daily", "gift", -3600, true);

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        long at3 = saved().getLong("3triggerTime", 0);
        long at4 = saved().getLong("4triggerTime", 0);
        assertTrue(at3 >= before + 60000 && at3 <= System.currentTimeMillis() + 60000);
        assertTrue(at4 >= before + 82800000L && at4 <= System.currentTimeMillis() + 82800000L);
        assertEquals(at3, scheduled.get(0).getTriggerAtMs());
        assertEquals(0, scheduled.get(0).getIntervalMs());
        assertEquals(at4, scheduled.get(1).getTriggerAtMs());
        assertEquals(86400000L, scheduled.get(1).getIntervalMs());
        assertEquals(1, saved().getInt("3", 0));
        assertEquals("Energy", saved().getString("3title", null));
        assertTrue(saved().getBoolean("4repeat", false));
    }

    @Test
    public void unregisterCancelsAndDisables() {
        startGame();
        AlarmReceiver.Register(2, "energy", "Energy", "full", 60, true);
        notifications.notify(2, new Notification());

        AlarmReceiver.Unregister(2);

        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals(-1, saved().getInt("2", 0));
    }

    @Test
    public void alarmPostsOnItsChannelAndDisablesOneShotOnly() {
        saved().edit().putInt("5", 1).putInt("6", 1).commit();
        app.sendBroadcast(alarmIntent(5, false));
        app.sendBroadcast(alarmIntent(6, true));
        shadowOf(app.getMainLooper()).idle();

        Notification posted = shadowOf(notifications).getNotification(5);
        assertEquals("5", posted.getChannelId());
        assertEquals("Energy", notifications.getNotificationChannel("5").getName().toString());
        assertEquals("Your energy is full", shadowOf(posted).getContentText().toString());
        assertEquals("6", shadowOf(notifications).getNotification(6).getChannelId());
        assertEquals(-1, saved().getInt("5", 0));
        assertEquals(1, saved().getInt("6", 0));
    }

    @Test
    public void bootWithoutActivityRearmsSavedEnabledEntriesOnly() {
        saved().edit().putInt("1", 1).putLong("1triggerTime", 5000L).putString("1title", "Energy")
                .putInt("2", -1).putLong("2triggerTime", 6000L)
                .putInt("12", 1).putLong("12triggerTime", 7000L).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(app.getMainLooper()).idle();

        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(5000L, scheduled.get(0).getTriggerAtMs());
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();
        assertEquals(1, fired.getIntExtra("id", -1));
        assertEquals("Energy", fired.getStringExtra("title"));
        assertFalse(fired.getBooleanExtra("repeat", true));
    }
}
