/*
 * Passes each location fix to its LocationHelper's updateLocation and ignores status and provider
 * changes. Fixes arrive only while it is registered for location updates.
 */
package cn.jpush.android.cell;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {
	private final LocationHelper helper;

	LocationUpdateListener(LocationHelper helper) {
		this.helper = helper;
	}

	@Override
	public final void onLocationChanged(Location location) {
		helper.updateLocation(location);
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}
}
