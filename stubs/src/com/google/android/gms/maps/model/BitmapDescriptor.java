package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' BitmapDescriptor (Play services do not run here): a marker
 * icon, the default pin in a hue (null: the default red).
 */
public final class BitmapDescriptor {
	public final Float hue;

	public BitmapDescriptor(Float hue) {
		this.hue = hue;
	}
}
