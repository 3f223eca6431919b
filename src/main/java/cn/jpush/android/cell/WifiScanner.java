/*
 * Wraps the platform WifiManager to list nearby access points and turn them into a JSON array.
 * scanAccessPoints puts the currently connected network first, then the last scan results, and
 * toJsonArray converts each entry with AccessPoint.toJson.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class WifiScanner {
	public WifiScanner(Context context) {
		// The service name is the key decoded in the static block.
		wifiManager = (WifiManager) context.getSystemService(key);
	}

	private List<AccessPoint> scanAccessPoints() {
		// With Wi-Fi off, or its state unreadable, the list is empty, so toJsonArray returns an
		// empty array.
		if (!isWifiEnabled()) {
			return new ArrayList<AccessPoint>();
		}
		AccessPoint accesspoint = null;
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		if (wifiinfo != null) {
			accesspoint = new AccessPoint(this, wifiinfo.getBSSID(), wifiinfo.getRssi(), wifiinfo.getSSID());
		}
		ArrayList<AccessPoint> arraylist = new ArrayList<AccessPoint>();
		if (accesspoint != null) {
			arraylist.add(accesspoint);
		}
		List<ScanResult> list = wifiManager.getScanResults();
		if (list != null && list.size() > 0) {
			for (ScanResult scanresult : list) {
				AccessPoint scanned = new AccessPoint(this, scanresult);
				// Skips the network the device is connected to, already added above
				if (accesspoint == null || !scanned.ssid.equals(accesspoint.ssid)) {
					arraylist.add(scanned);
				}
			}

		}
		return arraylist;
	}

	public final boolean isWifiEnabled() {
		boolean flag;
		try {
			flag = wifiManager.isWifiEnabled();
		} catch (Exception exception) {
			// A failing query is treated as Wi-Fi off.
			Logger.error();
			flag = false;
		}
		return flag;
	}

	public final WifiManager getWifiManager() {
		return wifiManager;
	}

	public final JSONArray toJsonArray() {
		JSONArray jsonarray = new JSONArray();
		try {
			// A failure stops the loop and returns the entries added so far.
			for (AccessPoint accesspoint : scanAccessPoints()) {
				jsonarray.put(accesspoint.toJson());
			}

		} catch (Exception exception) {
			Logger.error();
		}
		return jsonarray;
	}

	private WifiManager wifiManager;
	static {
		// Decodes the service name; each character is XORed with a key that cycles every five positions
		char ac[] = "".toCharArray();
		int length = ac.length;
		int pos = 0;
		if (length == 1 || length > pos) {
			do {
				int counter = pos;
				while (true) {
					char c = ac[pos];
					int slot = counter % 5;
					int mask = 2;
					if (slot != 0) {
						if (slot != 1) {
							if (slot != 2) {
								if (slot != 3) {
									mask = 122;
								}
							} else {
								mask = 118;
							}
						} else {
							mask = 71;
						}
					} else {
						mask = 112;
					}
					ac[pos] = (char) (c ^ mask);
					counter++;
					if (length != 0) {
						break;
					}
					pos = length;
				}
				pos = counter;
			} while (length > pos);
		}
		key = (new String(ac)).intern();
	}
	private static final String key;
}
