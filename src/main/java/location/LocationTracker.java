package location;

import android.location.Location;

/**
 * Keeps the newest known location of the device.
 */
public class LocationTracker {
	private Location lastLocation;

	public void updateLocation(Location location) {
		if (location != null) {
			lastLocation = location;
		}
	}

	public Location getLastLocation() {
		return lastLocation;
	}
}
