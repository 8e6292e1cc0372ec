/*
 * Play services returns a fused estimate, not one platform provider's fix as here.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' FusedLocationProviderClient (Play services do not run here):
 * it answers from the platform's LocationManager.
 */
public final class FusedLocationProviderClient {
	private final LocationManager manager;

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest fix of the platform's providers, null when there is none. */
	public Task<Location> getLastLocation() {
		try {
			Location best = null;
			for (String provider : manager.getProviders(true)) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
			return new Task<>(true, best);
		} catch (SecurityException e) {
			return new Task<>(false, null);
		}
	}
}
