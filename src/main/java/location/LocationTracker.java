/*
 * Holds the last non-null location it was given, and on enabling asks the SDK's base helper to
 * start location updates.
 */
package location;

import android.location.Location;

/**
 * Keeps the newest known location of the device.
 */
public class LocationTracker {
	private Location lastLocation;

	public void updateLocation(Location location) {
		// A null update is ignored, so the previous fix is kept.
		if (location != null) {
			lastLocation = location;
		}
	}

	/**
	 * Turning monitoring on asks the SDK for the device's location (the fix comes back through
	 * updateLocation); off asks for nothing more.
	 */
	public void setEnabled(boolean enabled) {
		// When there is no base helper, enabling does nothing.
		if (enabled && com.gardafen.members.sdk.GardafenSdk.baseHelper != null) {
			com.gardafen.members.sdk.GardafenSdk.baseHelper.requestLocationUpdates();
		}
	}

	/**
	 * This is null until the first non-null update arrives.
	 */
	public Location getLastLocation() {
		return lastLocation;
	}
}
