/*
 * Maps animates animateCamera over time and needs location permission for setMyLocationEnabled;
 * here the camera jumps at once and no permission is checked.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services Maps' GoogleMap (Play services do not run here and nothing is
 * drawn): keeps the markers, the camera and the settings, and hands a marker tap (click) to the
 * app's listener.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public final List<Marker> markers = new ArrayList<>();
	public final UiSettings uiSettings = new UiSettings();
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2F, null);
	public int mapType;
	public boolean myLocationEnabled;
	public boolean buildingsEnabled;
	private OnMarkerClickListener markerClickListener;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options.getPosition(), options.getTitle());
		markers.add(marker);
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	/** Removes the markers. */
	public void clear() {
		markers.clear();
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		camera = update.apply(camera);
	}

	public void setBuildingsEnabled(boolean enabled) {
		buildingsEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** The user taps a marker: the listener decides; unconsumed taps change nothing here. */
	public boolean click(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}
}
