package d8;

/**
 * Stand-in for Google Play services Maps' OnMapReadyCallback (renamed as the app calls it).
 */
public interface f_2 {
	/** onMapReady */
	void a(c_2 map);
}
