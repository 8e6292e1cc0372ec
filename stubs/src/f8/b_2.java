package f8;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Stand-in for Google Play services Maps' BitmapDescriptorFactory (renamed as the app calls it).
 */
public final class b_2 {
	private b_2() {
	}

	/** defaultMarker */
	public static BitmapDescriptor a() {
		return new BitmapDescriptor(null);
	}

	/** defaultMarker(hue) */
	public static BitmapDescriptor b(float hue) {
		return new BitmapDescriptor(hue);
	}
}
