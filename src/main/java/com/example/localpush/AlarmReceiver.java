/*
 * Schedules and shows local notifications for a Unity game. Register(id, …) turns a delay in
 * seconds into a clock time. It then sets an AlarmManager alarm whose broadcast carries the
 * notification's fields as extras, and saves those fields under the id in the "Notification"
 * preferences. When the alarm fires, onReceive posts the notification. On a boot broadcast it
 * instead reloads the saved entries and arms them again without saving. A stored status of 1 marks
 * an entry active and -1 marks it disabled; one-shot entries disable themselves when they fire,
 * and Unregister disables them too.
 */
package com.example.localpush;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * LoadAllNotification scans only ids 0 to 9, so alarms with other ids are set and saved but
     * not restored after a reboot.
     */
    final static int NotificationCount = 10;
    /**
     * 86,400,000 ms; used as the repeat period and, divided by 1000 (86,400 s), to push negative
     * delays forward by a day.
     */
    final static int RepeatInterval = 24 * 60 * 60 * 1000;  //一天的毫秒数
    /**
     * Carries one notification's fields between Register, SaveNotification and
     * LoadAllNotification.
     */
    static class BleachNotification{
        public BleachNotification(int id, String name, String title, String content, long triggerAtMillis, boolean repeat){
            Id = id;
            Name = name;
            Title = title;
            Content = content;
            TriggerMillis = triggerAtMillis;
            Repeat = repeat;
        }
        public int Id;
        public String Name;
        public String Title;
        public String Content;
        public long TriggerMillis;
        public boolean Repeat;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The system clears alarms on reboot, so every saved active entry is set again; its stored
        // trigger time may already be past, which makes AlarmManager fire it promptly.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)){
            //重启注册所有
            ArrayList<BleachNotification> notifications = LoadAllNotification(context);
            for (BleachNotification notification : notifications){
                Register(context, notification, false);
            }
            return;
        }

        // A missing extra defaults to repeating, so such a broadcast never disables its entry.
        boolean repeat = intent.getBooleanExtra("repeat", true);
        if (!repeat){
            //非重复类型，触发后需要禁用，避免重启服重复发送
            int id = intent.getIntExtra("id", -1);
            // -1 means the broadcast had no id, so there is no stored entry to disable.
            if (id != -1){
                DisableNotification(context,id);
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Tapping the notification opens the app's launch activity; request code 0 and no flags,
        // so every notification shares this PendingIntent.
        PendingIntent notificationIntent = PendingIntent.getActivity(context,0,context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),0);

        // The id extra (99 when absent) serves as both channel id and, below, notify id, so a
        // later notification with the same id replaces the one still shown.
        String channelId = String.valueOf(intent.getIntExtra("id", 99));
        String title = intent.getStringExtra("title");
        createNotificationChannel(context, channelId, title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setAutoCancel(true)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setContentIntent(notificationIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(appInfo.icon);
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);

        manager.notify(intent.getIntExtra("id", 99), builder.build());
    }

    /**
     * 创建通知通道，包括通道名字等,用于8.0以上推送
     *
     * @param channelId   通道id
     * @param channelName 通道name
     * 返回：通道id
     */
    @SuppressLint("NewApi")
    private String createNotificationChannel(Context context, String channelId, String channelName) {
        // Channels exist only from API 26; on older versions the builder's channel id has no
        // effect and null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            return channelId;
        }
        return null;
    }

    /**
     * delay is in seconds from now. A negative delay gets one day added: -3600 becomes 82,800, so
     * the alarm fires 23 hours from now.
     */
    public static void Register(int id, String name, String title, String content, int delay, boolean repeat){//delay seconds
        Calendar calendar = Calendar.getInstance();
        if(delay < 0){
            delay += RepeatInterval / 1000;
        }
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, delay);
        long triggerMillis = calendar.getTimeInMillis();
        BleachNotification notification = new BleachNotification(id, name, title, content, triggerMillis, repeat);
        // Uses Unity's current activity as the context and saves the entry so it can be restored
        // after a reboot.
        Register(UnityPlayer.currentActivity, notification, true);
    }

    @SuppressLint("NewApi")
    private static void Register(Context context, BleachNotification notification, boolean save){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("name", notification.Name);
        intent.putExtra("title", notification.Title);
        intent.putExtra("content", notification.Content);
        intent.putExtra("id", notification.Id);
        intent.putExtra("repeat", notification.Repeat);
        // The id is the request code, so each id has its own PendingIntent; FLAG_CANCEL_CURRENT
        // drops any earlier one for that id, so registering an id again replaces its alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context,notification.Id,intent,PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Activity.ALARM_SERVICE);
        // A repeating notification fires once a day from its trigger time. For one-shot alarms,
        // API 19 itself still takes the set() branch.
        if (notification.Repeat){
            // The trigger time is the first firing; later firings follow every RepeatInterval.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, RepeatInterval, sender);
        }else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            //高于API 19时使用精准闹钟
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, sender);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, notification.TriggerMillis, sender);
        }

        // The boot path passes false because the entry is already stored.
        if (save){
            SaveNotification(context, notification);
        }
    }

    public static void Unregister(int id) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, AlarmReceiver.class);
        // Extras are not part of PendingIntent matching, so this bare intent with the same id
        // reaches the PendingIntent that Register created.
        PendingIntent sender = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Activity.ALARM_SERVICE);
        alarmManager.cancel(sender);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        // Marking the entry disabled keeps a later reboot from setting it again.
        DisableNotification(activity, id);
    }

    private static void DisableNotification(Context context, int id) {
        SharedPreferences pre = context.getSharedPreferences("Notification",Context.MODE_APPEND);
        SharedPreferences.Editor editor = pre.edit();
        // Only the status is changed; the other fields stay until SaveNotification writes the same
        // id again.
        editor.putInt(String.valueOf(id), -1);
        editor.commit();
    }

    private static void SaveNotification(Context context, BleachNotification notification){
        SharedPreferences pre = context.getSharedPreferences("Notification",Context.MODE_APPEND);
        SharedPreferences.Editor editor = pre.edit();
        // Key scheme: id 3 stores its status under "3" and its fields under "3name", "3title",
        // "3content", "3triggerTime" and "3repeat".
        String key = String.valueOf(notification.Id);
        editor.putInt(key, 1);
        editor.putString(key + "name", notification.Name);
        editor.putString(key + "title", notification.Title);
        editor.putString(key + "content", notification.Content);
        editor.putLong(key + "triggerTime", notification.TriggerMillis);
        editor.putBoolean(key + "repeat", notification.Repeat);
        // commit writes synchronously, so the entry is stored before this call returns.
        editor.commit();
    }

    private static ArrayList<BleachNotification> LoadAllNotification(Context context){
        ArrayList<BleachNotification> notifications = new ArrayList<BleachNotification>();
        SharedPreferences pre = context.getSharedPreferences("Notification",Context.MODE_APPEND);
        for(int i = 0; i < NotificationCount; i++){
            String key = String.valueOf(i);
            // A missing key reads as -1, so ids never saved and ids disabled are both skipped.
            int status = pre.getInt(key, -1);
            if (status == -1){
                continue;
            }

            // Restored entries keep their original trigger time rather than getting a new delay.
            notifications.add(new BleachNotification(
                    i,
                    pre.getString(key + "name", ""),
                    pre.getString(key + "title", ""),
                    pre.getString(key + "content", ""),
                    pre.getLong(key + "triggerTime", 0),
                    pre.getBoolean(key + "repeat", false)));
        }
        return notifications;
    }
}
