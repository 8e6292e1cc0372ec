package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services Maps' UiSettings (Play services do not run here).
 */
public final class UiSettings {
	public boolean zoomControlsEnabled;
	public boolean myLocationButtonEnabled;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
