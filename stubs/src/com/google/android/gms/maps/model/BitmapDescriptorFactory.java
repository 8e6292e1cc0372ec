package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' BitmapDescriptorFactory (Play services do not run here).
 */
public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor defaultMarker() {
		return new BitmapDescriptor(null);
	}

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
