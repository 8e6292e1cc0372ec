package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services Maps' UiSettings (Play services do not run here), under the
 * renamed members the app calls.
 */
public final class UiSettings {
	public boolean zoomControlsEnabled;
	public boolean myLocationButtonEnabled;

	/** setZoomControlsEnabled */
	public void a(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	/** setMyLocationButtonEnabled */
	public void b(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}
}
