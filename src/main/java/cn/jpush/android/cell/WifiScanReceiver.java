/*
 * Receives Wi-Fi broadcasts for a LocationFetcher owner. When the owner skips Wi-Fi and
 * permissions pass, it acts only in state 2: one action reschedules the handler's finish message,
 * another marks Wi-Fi as running and clears the owner's waiting flag. Otherwise, once the
 * broadcast reports Wi-Fi enabled, it starts a scan, polls for results, stores them on the owner,
 * unregisters itself and, unless Wi-Fi is skipped, calls onScanComplete.
 */
package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.List;

final class WifiScanReceiver extends BroadcastReceiver {
	private WifiScanReceiver(LocationFetcher locationFetcher) {
		owner = locationFetcher;
	}

	/**
	 * The byte parameter is unused; it only gives a second, package-visible constructor.
	 */
	WifiScanReceiver(LocationFetcher locationFetcher, byte b) {
		this(locationFetcher);
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (owner.skipWifi && LocationFetcher.checkPermissions(owner.context)) {
			if (owner.state != 2) {
				return;
			}
			if (strings[2].equals(intent.getAction())) {
				owner.handler.removeMessages(5);
				// Removing first keeps at most one finish message pending. If the round began more
				// than 4000 ms ago it finishes 4000 ms from now, otherwise at once: 5000 ms in
				// gives a 4000 ms delay, 2000 ms in gives none.
				if (System.currentTimeMillis() - owner.startTime > 4000L) {
					owner.handler.sendEmptyMessageDelayed(5, 4000L);
				} else {
					owner.handler.sendEmptyMessage(5);
				}
			} else {
				if (!owner.wifiStarted) {
					return;
				}
				if (strings[1].equals(intent.getAction())) {
					int wifiState = intent.getIntExtra(strings[0], WifiManager.WIFI_STATE_UNKNOWN);
					// Only the enabling state is acted on; other states are ignored.
					if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
						owner.running = true;
						LocationFetcher.clearWaiting(owner, false);
						Logger.info();
					}
				}
			}
		} else {
			if (intent.getIntExtra(strings[0], WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
				boolean scanStarted = owner.wifiInfo.getWifiManager().startScan();
				long startTime = System.currentTimeMillis();
				// Polls for scan results until they arrive or ten seconds have passed
				while (scanStarted) {
					try {
						if (intent.getIntExtra(strings[0], WifiManager.WIFI_STATE_UNKNOWN) != WifiManager.WIFI_STATE_ENABLED) {
							return;
						}
						List<ScanResult> list = owner.wifiInfo.getWifiManager().getScanResults();
						if (list == null || list.size() == 0) {
							// Empty or null results are retried until more than 10000 ms have
							// passed, then whatever the scanner reports is stored anyway.
							if (System.currentTimeMillis() - startTime <= 10000L) {
								continue;
							}
							owner.wifiJson = owner.wifiInfo.toJsonArray();
							owner.context.unregisterReceiver(owner.receiver);
							if (!owner.skipWifi) {
								owner.onScanComplete();
							}
							return;
						}
					} catch (Exception e) {
						Logger.error();
						return;
					}
					owner.wifiJson = owner.wifiInfo.toJsonArray();
					owner.context.unregisterReceiver(owner.receiver);
					if (!owner.skipWifi) {
						owner.onScanComplete();
					}
					// Ends polling after the first non-empty result set.
					scanStarted = false;
				}
			}
		}
	}

	private static final String[] strings;

	static {
		// Decodes the string table; each character is XORed with a key that cycles every five positions
		String[] decoded = new String[3];
		String source = "";
		int step = -1;
		int index = 0;
		outer: while (true) {
			char[] chars = source.toCharArray();
			int length = chars.length;
			int pos = 0;
			boolean decode = length == 1;
			while (true) {
				if (decode) {
					int counter = pos;
					while (true) {
						char ac = chars[pos];
						int slot = counter % 5;
						int mask;
						if (slot != 0) {
							if (slot != 1) {
								if (slot != 2) {
									if (slot != 3) {
										mask = 85;
									} else {
										mask = 63;
									}
								} else
									mask = 43;
							} else
								mask = 54;
						} else
							mask = 29;
						chars[pos] = (char) (mask ^ ac);
						counter++;
						if (length != 0)
							break;
						pos = length;
					}
					pos = counter;
					decode = false;
					continue;
				}
				if (length <= pos) {
					String s = (new String(chars)).intern();
					if (step != 0) {
						if (step != 1) {
							decoded[index] = s;
							source = "";
							step = 0;
							index = 1;
							break;
						}
						decoded[index] = s;
						break outer;
					}
					decoded[index] = s;
					source = "";
					step = 1;
					index = 2;
					break;
				}
				decode = true;
			}
		}
		strings = decoded;
	}

	final LocationFetcher owner;
}
