/*
 * Maps' version has tilt, bearing, no bounds.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' CameraPosition (Play services do not run here): where the
 * camera looks, its zoom and the bounds it was last fitted to, if any.
 */
public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final LatLngBounds bounds;

	public CameraPosition(LatLng target, float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}
}
