package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services Maps' Marker (Play services do not run here).
 */
public final class Marker {
	private final LatLng position;
	private final String title;
	public BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker();

	public Marker(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}
}
