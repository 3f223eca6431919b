/*
 * Tracks the device position through the platform LocationManager and keeps the latest fix as
 * latitude, longitude, a formatted summary string and the time it was recorded. start picks the
 * best enabled provider, seeds the state from that provider's last known location, then registers
 * a listener built with this helper; stop removes that listener, so it belongs after start. Until
 * a fix is recorded, getLocationInfo returns null and getLocationTime returns 0.
 */
package cn.jpush.android.cell;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import cn.jpush.android.util.Logger;

public final class LocationHelper {
	public LocationHelper(Context context) {
		this.context = context;
		locationManager = (LocationManager) this.context.getSystemService(strings[0]);
	}

	/**
	 * A null location, or a failure while reading or formatting it, leaves locationInfo empty;
	 * when formatting fails, latitude, longitude and locationTime may already hold the new values.
	 * The recorded time is the local clock when this runs, not the fix's own time.
	 */
	final void updateLocation(Location location) {
		if (location != null) {
			try {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				locationTime = System.currentTimeMillis();
				locationInfo = String.format(strings[1], Double.valueOf(latitude), Double.valueOf(longitude), Double.valueOf(location.getAltitude()), Float.valueOf(location.getBearing()),
						Float.valueOf(location.getAccuracy()));
				return;
			} catch (Exception exception) {
				exception.getMessage();
				Logger.warn();
			}
		}
		locationInfo = "";
	}

	public final boolean isProviderEnabled() {
		return locationManager.isProviderEnabled(strings[2]);
	}

	public final void start() {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// Asks for a fine-accuracy, low-power provider that may cost money and need not report
		// altitude or bearing; passing true limits the choice to enabled providers.
		String provider = locationManager.getBestProvider(criteria, true);
		lastLocation = locationManager.getLastKnownLocation(provider);
		if (lastLocation != null) {
			updateLocation(lastLocation);
		}
		// Updates arrive no more often than every 2000 ms and only after at least 10 m of
		// movement.
		locationManager.requestLocationUpdates(provider, 2000L, 10F, listener);
	}

	public final void stop() {
		locationManager.removeUpdates(listener);
	}

	public final String getLocationInfo() {
		return locationInfo;
	}

	public final long getLocationTime() {
		return locationTime;
	}

	public double latitude;
	public double longitude;
	private Context context;
	private LocationManager locationManager;
	private final LocationListener listener = new LocationUpdateListener(this);
	private String locationInfo;
	private long locationTime;
	private Location lastLocation;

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
										mask = 100;
									} else {
										mask = 45;
									}
								} else
									mask = 64;
							} else
								mask = 18;
						} else
							mask = 122;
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
