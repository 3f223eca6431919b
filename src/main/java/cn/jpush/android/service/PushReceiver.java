/*
 * Routes each broadcast this receiver gets to push-service work, matching the action against
 * entries of the static string table. It restarts or resets the service, records package install
 * and removal, opens an installer for finished app downloads, parses and dispatches push messages,
 * shows toast prompts or forwards notification clicks, and tracks connectivity. Every branch runs
 * only after PushConfig.isValid passes on the application context and the action is non-null.
 * Connectivity changes are mirrored into DownloadTask.networkConnected, and the static
 * pendingMessage is handed to ApiHelper.startDownload when a connected state arrives.
 */
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.PushConfig;
import cn.jpush.android.api.ApiHelper;
import cn.jpush.android.data.AppStateChecker;
import cn.jpush.android.data.DownloadInfo;
import cn.jpush.android.data.DownloadNotifier;
import cn.jpush.android.data.PushDownloadInfo;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.util.DeviceUtil;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PrefsUtil;
import cn.jpush.android.util.RegistrationUtil;
import cn.jpush.android.util.StatCounter;
import cn.jpush.android.util.StringUtil;

import java.io.File;

public class PushReceiver extends BroadcastReceiver {

	/**
	 * Action names and extra keys that onReceive compares against by position; filled once in the
	 * static block and never changed afterwards.
	 */
	private static final String[] STRINGS;
	/**
	 * Download waiting for the network; the connected branch of onReceive reads it but does not
	 * clear it, so each later connect starts it again while it stays set.
	 */
	public static DownloadInfo pendingMessage;

	// String table, stored XOR-encoded and decoded once at class load
	static {
		String[] strings = new String[47];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = decode("");
		}
		STRINGS = strings;
		pendingMessage = null;
	}

	/**
	 * Each character is XORed with a key chosen by its index modulo 5, so the five keys repeat in
	 * a cycle; for example, index 7 uses the third key, because 7 % 5 = 2.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		int i = 0;
		while (i < chars.length) {
			int key;
			switch (i % 5) {
			case 0:
				key = 83;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 17;
				break;
			case 3:
				key = 104;
				break;
			default:
				key = 126;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		new StringBuilder(STRINGS[22]).append(action).toString();
		Logger.debug();
		if (!PushConfig.isValid(context.getApplicationContext())) {
			return;
		}
		
		if(action == null){
			return;
		}

		if (action.equals(STRINGS[30])) {
			PrefsUtil.init(context);
			RegistrationUtil.reset(context);
			// The service is restarted after 500 ms only when its alarm is enabled; otherwise the
			// reset stands and only a log entry is made.
			if (PushService.isAlarmEnabled()) {
				ServiceInterface.restartDelayed(context, 500);
			} else {
				Logger.info();
			}

		} else if (action.equals(STRINGS[33])) {
			// The data string is a package URI; removing every occurrence of STRINGS[17] leaves
			// the name that is used to look up the stored download record.
			String pkgName = intent.getDataString();
			pkgName = pkgName.replace(STRINGS[17], "");
			String record = DownloadNotifier.getRecord(context, pkgName);
			ServiceInterface.sendCommand(context, ErrorMessages.packageAdded(pkgName));
			try {
				if(TextUtils.isEmpty(record)) return;
				String[] strs =record.split("");
				if(strs.length<=0) return ;
				String appkey = strs[0];
				ServiceInterface.reportAction(appkey,
						1002, context);
				// Missing fields default to an empty string, so a record holding only an appkey
				// still reports action 1002 and notifies the install.
				String source = strs.length>=2? strs[1]:"";
				String msgid = strs.length>=3? strs[2]:"";
				Logger.error();
				// Action 1100 is reported only when the recorded source is not STRINGS[23] and
				// DeviceUtil.checkInstallSource rejects the package for that source.
				if (!source.equals(STRINGS[23])
						&& !DeviceUtil.checkInstallSource(
								context, pkgName, source)) {
					Logger.debug();
					ServiceInterface.reportAction(appkey, 1100,
							context);
				}
				// The install is attributed to the message id when one was recorded, otherwise to
				// the appkey.
				ApiHelper.onAppInstalled(context, StringUtil.isEmpty(msgid)?appkey:msgid);
			} catch (Exception e) {
				e.getMessage();
				Logger.error();
			}
		} else if (action
				.equals(STRINGS[18])) {
			String pkgName = intent.getDataString();
			pkgName = pkgName.replace(STRINGS[17], "");
			ServiceInterface.sendCommand(context, ErrorMessages.packageRemoved(pkgName));

		} else if (action.equals(STRINGS[19])) {
			if (PushService.statusOn && PushService.isAlarmEnabled()) {
				ServiceInterface.restart(context);
			}
		} else if(action.equals(STRINGS[28])) {
            DownloadInfo message = (DownloadInfo) intent.getSerializableExtra(STRINGS[35]);
            // Only app downloads go on; the cast below requires such messages to be
            // PushDownloadInfo instances, otherwise it throws ClassCastException.
            if(message==null || !message.isAppDownload()) return;
            
            ServiceInterface.reportAction(message.messageId,
					1015,
					context);
            PushDownloadInfo pushInfo = (PushDownloadInfo) message;
            Intent install = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
            // context, not from an activity.
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.setAction(STRINGS[0]);
            install.setDataAndType(Uri.fromFile(new File(pushInfo.filePath)),
                  STRINGS[3]);
            context.startActivity(install);
            
        }else if (action.startsWith(STRINGS[40])) {
			// Type defaults to 0; a type-0 message is dropped while the service is stopped or the
			// device is offline, but other types go on regardless.
			int type = intent.getIntExtra(STRINGS[37], 0);
			new StringBuilder(STRINGS[2]).append(type).toString();
			Logger.debug();
			if(type == 0 && ( ServiceInterface.isStopped(context) || !DeviceUtil.isConnected(context))){
				Logger.info();
				return ;
			}
			
			String msgID = intent.getStringExtra(STRINGS[46]);
			if(StringUtil.isEmpty(msgID)) return ;
			String api_version = intent.getStringExtra(STRINGS[20]);
			String appID = intent.getStringExtra(STRINGS[34]);
			String message = intent.getStringExtra(STRINGS[32]);
			// A null parse result returns before abortBroadcast, so the ordered broadcast still
			// reaches other receivers.
			PushMessage pushMessage = AppStateChecker.parse(context, msgID, appID, api_version, message);
			if (pushMessage == null) {
				Logger.warn();
				return;
			}
			// Only immediate messages are dispatched here, and they are marked dispatched first.
			if (pushMessage.immediate) {
				pushMessage.dispatched = true;
				AppStateChecker.dispatch(context, pushMessage);
			}
			abortBroadcast();
		} else if (action.startsWith(STRINGS[36])) {
			if (intent.getBooleanExtra(STRINGS[16], false)) {
				String notification = intent.getStringExtra(STRINGS[45]);

				// A button value of -1, the default, selects a plain toast whose text is replaced
				// by the content extra when that extra is non-empty.
				int btn = intent.getIntExtra(STRINGS[10], -1);

				if (btn == -1) {
					String content = intent
							.getStringExtra(STRINGS[21]);
					Toast toast = Toast.makeText(context, notification,
							Toast.LENGTH_LONG);
					// The toast is restyled only when its view is a LinearLayout whose first child
					// is a TextView; otherwise it is shown unchanged.
					View v = toast.getView();
					if (v instanceof LinearLayout) {
						View v2 = ((LinearLayout) v).getChildAt(0);
						if (v2 instanceof TextView) {
							TextView tv = (TextView) v2;
							if (!StringUtil.isEmpty(content)) {
								tv.setText(content);
							}
							tv.setTextSize(13);
						}
					}
					toast.show();
				} else {
					if (StringUtil.isEmpty(notification))
						return;
					// Button values 1 and 2 swap in other source texts; any other value keeps the
					// defaults set here.
					String des = STRINGS[26];
					String source = STRINGS[6];
					String source2 = STRINGS[1];
					String source3 = STRINGS[9];
					switch (btn) {
					case 1:
						source = STRINGS[7];
						source3 = STRINGS[15];
						source2 = STRINGS[1];
						break;
					case 2:
						source = STRINGS[38];
						source3 = STRINGS[25];
						source2 = STRINGS[1];
						break;
					}
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							des + notification + source + source2 + source3 + STRINGS[5]);
					// Span offsets follow the concatenation order; with des of 3 chars, a
					// notification of 4 and a source of 6, the spans cover 3–7, 9–13 (source minus
					// its first two chars), then source3 after source2.
					int start, end;
					start = des.length();
					end = start + notification.length();
					ssb.setSpan(new ForegroundColorSpan(0xFF3197FF), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = end + 2;
					end = start + source.length() - 2;
					ssb.setSpan(new ForegroundColorSpan(0xFF3197FF), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					start = end + source2.length();
					end = start + source3.length();
					ssb.setSpan(new ForegroundColorSpan(0xFF3197FF), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// The plain notification text is overwritten by the styled builder when the
					// view can be restyled.
					Toast toast = Toast.makeText(context, notification,
							Toast.LENGTH_LONG);
					View v = toast.getView();
					if (v instanceof LinearLayout) {
						View v2 = ((LinearLayout) v).getChildAt(0);
						if (v2 instanceof TextView) {
							TextView tv = (TextView) v2;
							tv.setText(ssb);
							tv.setTextSize(13);
						}
					}
					toast.show();
				}
			} else {
				String notificationId = intent
						.getStringExtra(STRINGS[31]);
				if(!StringUtil.isEmpty(notificationId)){
					String extra = intent.getStringExtra(STRINGS[44]);
					new StringBuilder(STRINGS[27]).append(extra).toString();
					Logger.debug();
					// Action 1000 is reported unless the extra is exactly an empty string.
					if(extra==null || !"".equals(extra)){
						ServiceInterface.reportAction(notificationId, 1000,
								context);
					}					
				}
				
				// Clicks are forwarded as a broadcast when some receiver handles STRINGS[43];
				// otherwise the app itself is launched.
				if (DeviceUtil.hasReceiver(context,
						STRINGS[43], true)) {
					Intent newIntent = new Intent(
							STRINGS[43]);
					newIntent.putExtras(intent.getExtras());
					String category = intent.getStringExtra(STRINGS[11]);
					// The category defaults to the package name, and the permission is that
					// category plus STRINGS[24], so only receivers holding it get the broadcast.
					if(StringUtil.isEmpty(category)) category = context.getPackageName();
					newIntent.addCategory(category);

					new StringBuilder(STRINGS[13]).append(category).toString();
					Logger.info();
					context.sendBroadcast(newIntent, category
							+ STRINGS[24]);
				} else {
					Logger.log(STRINGS[42], STRINGS[12]);
					DeviceUtil.launchApp(context);
				}
			}
		} else if (action.equalsIgnoreCase(STRINGS[39])) {
		    NetworkInfo info = intent.getParcelableExtra(STRINGS[8]); 
		    // Without NetworkInfo the state cannot be judged, so nothing is updated.
		    if(info == null) return;
		    
		    new StringBuilder(STRINGS[14]).append(info.toString()).toString();
		    Logger.trace();
		    boolean noConnectivity = intent.getBooleanExtra(STRINGS[41],
		            false);
		    // The no-connectivity flag overrides the reported state; both disconnect paths add one
		    // to the disconnect count before notifying the service.
		    if (noConnectivity) {
		    	StatCounter.setDisconnectCount(context, StatCounter.getDisconnectCount(context) + 1);
		        Logger.trace();
		        DownloadTask.networkConnected = false;
		        ServiceInterface.onNetworkDisconnected(context);
		    } else if (NetworkInfo.State.CONNECTED == info.getState()) {
		    	ServiceInterface.onNetworkConnected(context);
		        Logger.trace();
		        DownloadTask.networkConnected = true;
		        // Queued downloads resume first; the service restarts after 3000 ms, counting a
		        // reconnect, only when its alarm is on.
		        if(DownloadService.hasPendingDownloads()){
			        DownloadService.processQueue(context);					
				}
                if (PushService.alarmOn) {
                	StatCounter.setReconnectCount(context, StatCounter.getReconnectCount(context) + 1);
                	ServiceInterface.restartDelayed(context, 3000);
                }
                // The static field is read once into a local so that the null check and the call
                // see the same value.
                DownloadInfo message = pendingMessage;
                if(message!=null){
                	ApiHelper.startDownload(context, message);
                }

		    } else if (NetworkInfo.State.DISCONNECTED == info.getState()) {
		        Logger.trace();
		        DownloadTask.networkConnected = false;
		        StatCounter.setDisconnectCount(context, StatCounter.getDisconnectCount(context) + 1);
		        ServiceInterface.onNetworkDisconnected(context);
		    } else {
		        // States other than connected and disconnected are only traced.
		        new StringBuilder(STRINGS[4]).append(info.getState())
		                .append(STRINGS[29]).toString();
		        Logger.trace();
		    }
		}
	}
}
