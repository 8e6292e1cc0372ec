package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services Maps' CameraUpdateFactory (Play services do not run here).
 */
public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return CameraUpdate.fit(bounds, padding);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return CameraUpdate.to(target, zoom);
	}
}
