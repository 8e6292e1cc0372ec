package f8;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services Maps' Marker (renamed as the app calls it).
 */
public final class c_2 {
	private final LatLng position;
	private final String title;
	public BitmapDescriptor icon = b_2.a();

	public c_2(LatLng position, String title) {
		this.position = position;
		this.title = title;
	}

	/** getPosition */
	public LatLng a() {
		return position;
	}

	/** getTitle */
	public String c() {
		return title;
	}

	/** setIcon */
	public void d(BitmapDescriptor icon) {
		this.icon = icon;
	}
}
