/*
 * Represents one Wi-Fi access point, built either from a platform ScanResult or from explicit
 * BSSID, signal level and SSID values, and serializes itself for upload with toJson. Ordering,
 * equality and hashing all use the signal level, with the BSSID added for equality and hashing, so
 * sorted collections put stronger signals first and two points are equal only when both fields
 * match.
 */
package cn.jpush.android.cell;

import android.net.wifi.ScanResult;

import cn.jpush.android.util.Logger;

import org.json.JSONObject;

public final class AccessPoint implements Comparable {
	public AccessPoint(WifiScanner wifiScanner, ScanResult scanResult) {
		scanner = wifiScanner;
		bssid = scanResult.BSSID;
		level = scanResult.level;
		ssid = scanResult.SSID;
	}

	public AccessPoint(WifiScanner wifiScanner, String bssid, int level, String ssid) {
		scanner = wifiScanner;
		this.bssid = bssid;
		this.level = level;
		this.ssid = ssid;
	}

	/**
	 * Emits the BSSID, the signal level and a constant 0 under keys from the string table; the
	 * SSID and the scanner are not written. If a put throws, the error is logged and whatever was
	 * already added is returned.
	 */
	public final JSONObject toJson() {
		JSONObject jsonobject = new JSONObject();
		try {
			jsonobject.put(strings[2], bssid);
			jsonobject.put(strings[1], level);
			jsonobject.put(strings[0], 0);
		} catch (Exception exception) {
			Logger.error();
		}
		return jsonobject;
	}

	@Override
	public final int compareTo(Object obj) {
		// Sorts by descending level: comparing a point at -40 against one at -70 gives -70 - (-40)
		// = -30, so the -40 point comes first.
		return ((AccessPoint) obj).level - level;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof AccessPoint) {
			AccessPoint accesspoint = (AccessPoint) obj;
			if (accesspoint.level == level && accesspoint.bssid.equals(bssid)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same two fields that equals checks, so equal points always hash alike.
		return bssid.hashCode() ^ level;
	}

	public final WifiScanner scanner;
	public final String bssid;
	public final int level;
	public final String ssid;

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
										mask = 93;
									} else {
										mask = 117;
									}
								} else
									mask = 22;
							} else
								mask = 104;
						} else
							mask = 40;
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
}
