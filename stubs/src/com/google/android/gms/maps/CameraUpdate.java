/*
 * Maps fits bounds to view size and padding; apply() ignores both: a 10-degree span gives zoom
 * log2(36) ≈ 5.17.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services Maps' CameraUpdate (Play services do not run here): a camera
 * move to a point and zoom, or to fit bounds with a padding.
 */
public final class CameraUpdate {
	final LatLng target;
	final float zoom;
	final LatLngBounds bounds;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this move; fitting bounds picks the zoom that shows their width. */
	public CameraPosition apply(CameraPosition from) {
		if (bounds == null) {
			return new CameraPosition(target, zoom, null);
		}
		double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, bounds.northeast.latitude - bounds.southwest.latitude);
		float fit = span <= 0 ? 21F : (float) Math.min(21, Math.max(2, Math.log(360 / span) / Math.log(2)));
		return new CameraPosition(bounds.getCenter(), fit, bounds);
	}

	public static CameraUpdate to(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom, null, 0);
	}

	public static CameraUpdate fit(LatLngBounds bounds, int padding) {
		return new CameraUpdate(null, 0, bounds, padding);
	}
}
