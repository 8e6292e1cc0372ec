package f8;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services Maps' MarkerOptions (renamed as the app calls it).
 */
public final class d_2 {
	public LatLng position;
	public String title;

	/** position */
	public d_2 B0(LatLng position) {
		this.position = position;
		return this;
	}

	/** title */
	public d_2 D0(String title) {
		this.title = title;
		return this;
	}
}
