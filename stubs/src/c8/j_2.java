package c8;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import m8.l_2;

/**
 * Stand-in for Google Play services' LocationServices (renamed as the app calls it; Play services
 * do not run here): the fused client answers from the platform's LocationManager.
 */
public final class j_2 {
	private final LocationManager manager;

	private j_2(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** getFusedLocationProviderClient */
	public static j_2 b(Context context) {
		return new j_2(context);
	}

	/** getLastLocation: the newest fix of the platform's providers, null when there is none. */
	public l_2 u() {
		try {
			Location best = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			return new l_2(true, best);
		} catch (SecurityException e) {
			return new l_2(false, null);
		}
	}
}
