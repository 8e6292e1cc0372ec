package d8;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Play services Maps' CameraUpdateFactory (renamed as the app calls it; Play
 * services do not run here).
 */
public final class b_2 {
	private b_2() {
	}

	/** newLatLngBounds */
	public static CameraUpdate a(LatLngBounds bounds, int padding) {
		return CameraUpdate.fit(bounds, padding);
	}

	/** newLatLngZoom */
	public static CameraUpdate b(LatLng target, float zoom) {
		return CameraUpdate.to(target, zoom);
	}
}
