/*
 * Maps keeps the app's markers through onLowMemory; here it clears those of a map that is not
 * resumed.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services Maps' MapView. Play services do not run here and nothing is
 * drawn: the view holds one map stand-in (GoogleMap) from onCreate to onDestroy and hands it to each
 * getMapAsync callback once it exists.
 */
public class MapView extends FrameLayout {
	private GoogleMap map;
	private final List<OnMapReadyCallback> waiting = new ArrayList<>();
	private boolean resumed;

	public MapView(Context context) {
		super(context);
	}

	/** The callback gets the map now if it exists, else when onCreate makes it. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			callback.onMapReady(map);
		} else {
			waiting.add(callback);
		}
	}

	public void onCreate(Bundle savedState) {
		map = new GoogleMap();
		for (OnMapReadyCallback callback : waiting) {
			callback.onMapReady(map);
		}
		waiting.clear();
	}

	public void onResume() {
		resumed = true;
	}

	public void onPause() {
		resumed = false;
	}

	/** The map and the waiting callbacks go. */
	public void onDestroy() {
		resumed = false;
		map = null;
		waiting.clear();
	}

	/** The markers are dropped while the view is not shown. */
	public void onLowMemory() {
		if (map != null && !resumed) {
			map.clear();
		}
	}
}
