/*
 * Runs downloads that arrive as intents on an IntentService worker thread and reports their
 * progress and outcome in the notification bar. onHandleIntent takes a DownloadInfo from an intent
 * extra, checks external storage and adds the task to the static downloadQueue. It may show a
 * starting progress notification, then hands the task to a DownloadTask along with a
 * DownloadCallback bound to this service. The static helpers showDownloadResult and
 * handleDownloadComplete receive the service as an argument and turn a result code or a finished
 * file into a notification, an install or an opened file. User-facing texts, extra keys and
 * resource names all come from the strings table that the static initializer fills.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.PushConfig;
import cn.jpush.android.api.ApiHelper;
import cn.jpush.android.data.AppStateChecker;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadNotifier;
import cn.jpush.android.data.PushDownloadInfo;
import cn.jpush.android.util.DeviceUtil;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService
{

    /**
     * Static, so the first onCreate in the process creates one Bundle and every DownloadTask gets
     * that same instance, even across service instances.
     */
    private static Bundle extras;
    /**
     * Filled once by the static initializer with 22 entries, at indices 0 to 21, before any
     * constructor runs.
     */
    static final String[] strings;
    /**
     * Shared by the whole process. onHandleIntent adds each accepted task, and processQueue drains
     * it and puts back the tasks not marked for auto-resume.
     */
    public static ConcurrentLinkedQueue<DownloadInfo> downloadQueue = new ConcurrentLinkedQueue<DownloadInfo>();
    NotificationManager notificationManager;
    Handler uiHandler;
    /**
     * Holds the task from the intent being handled. IntentService delivers one intent at a time,
     * so each onHandleIntent call overwrites it.
     */
    DownloadInfo currentTask;
    private EventHandler eventHandler;
    /**
     * The progress notification and its custom view are built on first use and then reused, so
     * later updates only change the percentage.
     */
    private Notification notification;
    private RemoteViews remoteViews;
    /**
     * Resource ids for the custom progress layout. The value 0 means the lookup in onCreate has
     * not run or found nothing. A value may also be null if the lookup map lacks that key.
     */
    private Integer layoutId;
    private Integer titleViewId;
    private Integer progressBarId;
    private Integer iconViewId;
    private Integer progressTextId;

    /**
     * Restarts every queued task whose autoResume is set through ServiceInterface.startDownload.
     * Tasks without it stay in the queue.
     */
    public static void processQueue(Context context)
    {
        int size = downloadQueue.size();
        StringBuilder builder = new StringBuilder();
        builder.append(strings[12]).append(size).toString();
        Logger.info();
        ArrayList<DownloadInfo> notResumed = new ArrayList<DownloadInfo>();
        // The loop drains the queue before anything is put back. Re-offering a task inside the
        // loop would let poll return it again, and the loop would never end.
        do
        {
            DownloadInfo downloadinfo = downloadQueue.poll();
            if(downloadinfo == null)
                break;
            if(downloadinfo.autoResume)
            {
                StringBuilder builder1 = new StringBuilder();
                builder1.append(strings[13]).append(downloadinfo.messageId).toString();
                Logger.info();
                ServiceInterface.startDownload(context, downloadinfo);
            } else
            {
                Logger.debug();
                notResumed.add(downloadinfo);
            }
        } while(true);
        // Tasks not resumed go back in the order they were polled, so their queue order is kept.
        for(DownloadInfo waiting : notResumed)
            downloadQueue.offer(waiting);

    }

    public static boolean hasPendingDownloads()
    {
        return downloadQueue.size() > 0;
    }

    /**
     * IntentService uses the name given to super to name its worker thread. The view ids start at
     * 0 so that onCreate knows it still has to look them up.
     */
    public DownloadService()
    {
        super(strings[0]);
        layoutId = Integer.valueOf(0);
        titleViewId = Integer.valueOf(0);
        progressBarId = Integer.valueOf(0);
        iconViewId = Integer.valueOf(0);
        progressTextId = Integer.valueOf(0);
        uiHandler = new UiHandler(this);
    }

    final void showNotification(DownloadInfo downloadinfo, boolean installed)
    {
        // A finished app download that is not yet installed gets an intent to PushReceiver
        // carrying the task under the strings[5] key. Any other case gets the intent from
        // DeviceUtil.getNotificationIntent.
        boolean richContent = downloadinfo.hasRichContent();
        // Example: an app download with installed=false gives toInstall=true. The same download
        // with installed=true, or any non-app download, gives false.
        boolean toInstall = downloadinfo.isAppDownload() && !installed;
        Intent intent;
        Notification notification1;
        int notificationId;
        if(toInstall)
        {
            intent = new Intent();
            intent.putExtra(strings[5], downloadinfo);
            intent.setClass(getApplicationContext(), PushReceiver.class);
            intent.setAction(strings[10]);
            String text;
            if(!downloadinfo.hasRichContent())
                text = strings[11];
            else
                text = strings[9];
            // The chosen text is written back into the task itself, so the notification built next
            // and the task sent in the intent both carry it.
            downloadinfo.notificationText = text;
        } else
        {
            intent = DeviceUtil.getNotificationIntent(getApplicationContext(), downloadinfo, false);
        }
        // This passes 0 as the second argument, while onHandleIntent passes 1 for the progress
        // notification of the same task.
        notificationId = ApiHelper.getNotificationId(downloadinfo, 0);
        notification1 = ApiHelper.buildNotification(getApplicationContext(), notificationId, intent, downloadinfo, richContent, toInstall);
        // If ApiHelper returns no notification, a warning is logged and nothing is shown.
        if(notification1 != null)
            notificationManager.notify(notificationId, notification1);
        else
            Logger.warn();
    }

    /**
     * Builds or updates the ongoing progress notification under notificationId. It uses the custom
     * layout when onCreate found one and the standard layout otherwise.
     */
    final void updateProgressNotification(DownloadInfo downloadinfo, int notificationId, long downloaded, long total)
    {
        if(notification == null)
        {
            notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download;
            notification.when = System.currentTimeMillis();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.defaults = Notification.DEFAULT_LIGHTS;
            Intent intent = new Intent();
            PendingIntent pendingintent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = pendingintent;
        }
        String title = downloadinfo.title;
        String text = strings[1];
        // Example: 512 of 2048 bytes gives 0.25 * 100 = 25. With total 0, as in the first call
        // from onHandleIntent, 0F/0F is NaN, which casts to 0.
        int percent = (int)(100F * ((float)downloaded / (float)total));
        // The percentage is appended to the text only when the total size is known.
        if(total > 0L)
        {
            StringBuilder builder = new StringBuilder(String.valueOf(text));
            String percentText = (new StringBuilder(String.valueOf(percent))).append("").toString();
            text = builder.append(percentText).toString();
        }
        // The custom view is created once, with the title and icon set then. Later calls only
        // update the percentage text and the progress bar, which has a maximum of 100.
        if(layoutId != null && layoutId.intValue() > 0)
        {
            if(remoteViews == null)
            {
                remoteViews = new RemoteViews(getPackageName(), layoutId.intValue());
                remoteViews.setTextViewText(titleViewId.intValue(), title);
                remoteViews.setImageViewResource(iconViewId.intValue(), PushConfig.notificationIcon);
            }
            String percentText = (new StringBuilder(String.valueOf(percent))).append("").toString();
            remoteViews.setTextViewText(progressTextId.intValue(), percentText);
            remoteViews.setProgressBar(progressBarId.intValue(), 100, percent, false);
            notification.contentView = remoteViews;
        } else
        {
            Intent intent1 = new Intent();
            PendingIntent pendingintent1 = PendingIntent.getActivity(getApplicationContext(), notificationId, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            // Without a custom layout, the standard layout shows the title and the text with the
            // percentage appended.
            notification.setLatestEventInfo(this, title, text, pendingintent1);
        }
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Posts the final notification for a download that did not finish normally. DONE, silent tasks
     * and result codes other than FAILED, NOT_WRITABLE and NETWORK_LOST produce no notification.
     */
    static void showDownloadResult(DownloadService downloadservice, int notificationId, DownloadInfo downloadinfo, int result)
    {
        if(result == DownloadTask.DONE)
            return;
        if(!downloadinfo.isSilent())
        {
            // Failures and a non-writable target use FLAG_INSISTENT. A lost network switches to
            // FLAG_ONGOING_EVENT instead.
            int flags = Notification.FLAG_INSISTENT;
            String text;
            if(DownloadTask.FAILED == result)
            {
                text = strings[6];
            } else
            if(DownloadTask.NOT_WRITABLE == result)
            {
                text = strings[8];
            } else
            {
                if(DownloadTask.NETWORK_LOST != result)
                    return;
                text = strings[7];
                flags = Notification.FLAG_ONGOING_EVENT;
            }
            String title = downloadinfo.title;
            Intent intent = new Intent();
            // Tapping the notification restarts the download when a retry is possible
            if(DownloadTask.canRetry(result))
            {
                intent.setClass(downloadservice.getApplicationContext(), DownloadService.class);
                // The task goes back to the service with downloadState reset to -1. Tapping the
                // notification then sends it through onHandleIntent again.
                downloadinfo.downloadState = -1;
                intent.putExtra(strings[5], downloadinfo);
            }
            Notification notification1 = new Notification();
            notification1.icon = android.R.drawable.stat_sys_download_done;
            notification1.when = System.currentTimeMillis();
            notification1.flags = flags;
            // FLAG_UPDATE_CURRENT with notificationId as the request code replaces the extras of
            // an earlier pending intent with the same id. When no retry is possible, the intent
            // names no component.
            PendingIntent pendingintent = PendingIntent.getService(downloadservice, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification1.setLatestEventInfo(downloadservice.getApplicationContext(), title, text, pendingintent);
            downloadservice.notificationManager.notify(notificationId, notification1);
        }
    }

    /**
     * Decides what happens to a finished file. A silent task is opened right away. An app download
     * can notify, install, or both. A media download notifies. Anything else is only logged.
     */
    static void handleDownloadComplete(DownloadService downloadservice, DownloadInfo downloadinfo)
    {
        if(downloadinfo.isSilent())
        {
            DeviceUtil.openContent(downloadservice.getApplicationContext(), downloadinfo);
            return;
        }
        String path = downloadinfo.getFilePath();
        if(downloadinfo.isAppDownload() && !TextUtils.isEmpty(path))
        {
            // The cast assumes every app download is a PushDownloadInfo. Any other subclass would
            // throw a ClassCastException here.
            PushDownloadInfo pushdownloadinfo = (PushDownloadInfo)downloadinfo;
            String appName = pushdownloadinfo.hasAppName ? pushdownloadinfo.appName : strings[3];
            PackageInfo packageinfo = null;
            try
            {
                // Reads the package name from the downloaded archive. If that fails, packageinfo
                // stays null and the name becomes empty.
                packageinfo = downloadservice.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_CONFIGURATIONS);
            }
            catch(Exception exception)
            {
                Logger.logException();
            }
            String packageName;
            if(packageinfo != null)
                packageName = packageinfo.packageName;
            else
                packageName = "";
            // The fallback package name from the push is used only when the archive gives no name
            // and the fallback is not empty.
            DownloadNotifier.notifyDownloaded(downloadservice, downloadinfo,
                    TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(pushdownloadinfo.fallbackPackageName) ? pushdownloadinfo.fallbackPackageName : packageName, appName);
            // Install checks use the package and version from the push, not the name read from the
            // archive.
            if(!AppStateChecker.isInstalled(pushdownloadinfo.appPackage, pushdownloadinfo.appVersion, downloadservice.getApplicationContext()))
            {
                if(pushdownloadinfo.notifyOnDownload)
                    downloadservice.showNotification(downloadinfo, false);
                if(pushdownloadinfo.autoInstall)
                    DeviceUtil.installApk(downloadservice.getApplicationContext(), path);
                if(!pushdownloadinfo.notifyOnDownload && !pushdownloadinfo.autoInstall)
                    Logger.info();
                return;
            }
            // The app is already installed, so the notification is built with installed=true and
            // opens the DeviceUtil intent rather than an install.
            downloadservice.showNotification(downloadinfo, true);
        } else
        {
            if(downloadinfo.isMediaDownload() && !TextUtils.isEmpty(path))
            {
                downloadservice.showNotification(downloadinfo, false);
                return;
            }
            (new StringBuilder(strings[2])).append(path).toString();
            Logger.info();
        }
    }

    public void onCreate()
    {
        Logger.info();
        super.onCreate();
        eventHandler = new EventHandler(this, getApplicationContext());
        // getApplicationContext and getSystemService are only usable once the service is attached,
        // so this setup happens here and not in the constructor.
        notificationManager = (NotificationManager)getSystemService(strings[20]);
        if(extras == null)
            extras = new Bundle();
        try
        {
            // The ids are looked up only while layoutId is still 0. An empty result map leaves the
            // ids at 0, and updateProgressNotification then falls back to the standard layout.
            if(layoutId.intValue() == 0)
            {
                HashMap<String, Integer> hashmap = ApiHelper.getResourceIds(strings[15], new String[] {
                    strings[14]
                });
                if(hashmap.size() > 0)
                    layoutId = hashmap.get(strings[14]);
                HashMap<String, Integer> hashmap1 = ApiHelper.getResourceIds(strings[21], new String[] {
                    strings[17], strings[19], strings[18], strings[16]
                });
                if(hashmap1.size() > 0)
                {
                    titleViewId = hashmap1.get(strings[17]);
                    progressBarId = hashmap1.get(strings[19]);
                    iconViewId = hashmap1.get(strings[18]);
                    progressTextId = hashmap1.get(strings[16]);
                }
            }
        }
        catch(Exception exception)
        {
            Logger.logException();
        }
    }

    public void onDestroy()
    {
        Logger.info();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, so tasks are handled one after another. A task is
     * dropped without notice when the extra is missing, and with a NO_STORAGE event when storage
     * state does not match strings[4].
     */
    protected void onHandleIntent(Intent intent)
    {
        Logger.info();
        currentTask = (DownloadInfo)intent.getSerializableExtra(strings[5]);
        if(currentTask == null)
        {
            Logger.error();
        } else
        {
            if(!Environment.getExternalStorageState().equals(strings[4]))
            {
                Logger.error();
                eventHandler.sendEmptyMessage(EventHandler.NO_STORAGE);
                return;
            }
            // A task marked skipDownload stops here, before it is reported or queued.
            if(currentTask.skipDownload)
            {
                Logger.info();
                return;
            }
            if(currentTask.needReport)
            {
                ServiceInterface.reportAction(currentTask.messageId, 0x3f4, this);
            }
            // contains relies on DownloadInfo equality, which keeps a task sent again, such as a
            // retry, from being queued twice.
            if(!downloadQueue.contains(currentTask))
                downloadQueue.offer(currentTask);
            DownloadInfo downloadinfo = currentTask;
            int notificationId = ApiHelper.getNotificationId(downloadinfo, 1);
            // quiet is true for silent tasks, app downloads already installed and media downloads.
            // Only the remaining tasks show progress, and only not-installed app downloads get a
            // progress notification before the task starts.
            boolean quiet;
            if(downloadinfo.isSilent())
                quiet = true;
            else
            if(downloadinfo.isAppDownload())
            {
                PushDownloadInfo pushdownloadinfo = (PushDownloadInfo)downloadinfo;
                if(AppStateChecker.isInstalled(pushdownloadinfo.appPackage, pushdownloadinfo.appVersion, this))
                {
                    quiet = true;
                } else
                {
                    // Passing a total of 0 shows the notification at 0% with no percentage in the
                    // text.
                    updateProgressNotification(downloadinfo, notificationId, 0L, 0L);
                    quiet = false;
                }
            } else
            {
                quiet = false;
            }
            if(!quiet && downloadinfo.isMediaDownload())
                quiet = true;
            // This lowers the priority of the worker thread only for the rest of this intent's
            // handling.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            // The callback gets the quiet flag and the progress notification id, so its updates
            // target the notification posted above.
            DownloadCallback downloadcallback = new DownloadCallback(this, quiet, notificationId);
            new DownloadTask(this, currentTask, extras, downloadcallback, 3000);
        }
    }

    /**
     * Builds strings entry by entry. Each pass transforms s character by character, interns the
     * result and stores it at index i.
     */
    static 
    {
        // Decodes the XOR-masked string table used by this class
        String as[] = new String[22];
        String as1[] = as;
        int i = 0;
        String s = "";
        int j = -1;
label0:
        do
        {
            char ac[] = s.toCharArray();
            int k = ac.length;
            int l = 0;
            while(l < k)
            {
                char c = ac[l];
                char c1;
                // Each character is XORed with one of five fixed characters, chosen by its
                // position modulo 5. Positions 0 to 3 use their own case, and position 4 falls to
                // default.
                switch(l % 5)
                {
                default:
                    c1 = 'r';
                    break;

                case 1: // '\001'
                    c1 = '=';
                    break;

                case 2: // '\002'
                    c1 = '\017';
                    break;

                case 3: // '\003'
                    c1 = 'q';
                    break;

                case 0: // '\0'
                    c1 = '8';
                    break;
                }
                ac[l] = (char)(c1 ^ c);
                l++;
            }
            String s1 = (new String(ac)).intern();
            // j works as a step counter. The first pass (j = -1) takes default and stores index 0,
            // each case k then stores index k + 1, and case 20 stores index 21 and leaves the
            // loop.
            switch(j)
            {
            default:
                as1[i] = s1;
                j = 0;
                i = 1;
                s = "";
                break;

            case 0: // '\0'
                as1[i] = s1;
                i = 2;
                j = 1;
                s = "";
                break;

            case 1: // '\001'
                as1[i] = s1;
                i = 3;
                j = 2;
                s = "";
                break;

            case 2: // '\002'
                as1[i] = s1;
                i = 4;
                j = 3;
                s = "";
                break;

            case 3: // '\003'
                as1[i] = s1;
                i = 5;
                j = 4;
                s = "";
                break;

            case 4: // '\004'
                as1[i] = s1;
                i = 6;
                j = 5;
                s = "";
                break;

            case 5: // '\005'
                as1[i] = s1;
                i = 7;
                j = 6;
                s = "";
                break;

            case 6: // '\006'
                as1[i] = s1;
                i = 8;
                j = 7;
                s = "";
                break;

            case 7: // '\007'
                as1[i] = s1;
                i = 9;
                j = 8;
                s = "";
                break;

            case 8: // '\b'
                as1[i] = s1;
                i = 10;
                j = 9;
                s = "";
                break;

            case 9: // '\t'
                as1[i] = s1;
                i = 11;
                j = 10;
                s = "";
                break;

            case 10: // '\n'
                as1[i] = s1;
                i = 12;
                j = 11;
                s = "";
                break;

            case 11: // '\013'
                as1[i] = s1;
                i = 13;
                j = 12;
                s = "";
                break;

            case 12: // '\f'
                as1[i] = s1;
                i = 14;
                j = 13;
                s = "";
                break;

            case 13: // '\r'
                as1[i] = s1;
                i = 15;
                j = 14;
                s = "";
                break;

            case 14: // '\016'
                as1[i] = s1;
                i = 16;
                j = 15;
                s = "";
                break;

            case 15: // '\017'
                as1[i] = s1;
                i = 17;
                j = 16;
                s = "";
                break;

            case 16: // '\020'
                as1[i] = s1;
                i = 18;
                j = 17;
                s = "";
                break;

            case 17: // '\021'
                as1[i] = s1;
                i = 19;
                j = 18;
                s = "";
                break;

            case 18: // '\022'
                as1[i] = s1;
                i = 20;
                j = 19;
                s = "";
                break;

            case 19: // '\023'
                as1[i] = s1;
                i = 21;
                j = 20;
                s = "";
                break;

            case 20: // '\024'
                as1[i] = s1;
                break label0;
            }
        } while(true);
        strings = as;
    }
}
