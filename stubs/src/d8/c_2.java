package d8;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services Maps' GoogleMap (renamed as the app calls it; Play services do
 * not run here and nothing is drawn): keeps the markers, the camera and the settings, and hands a
 * marker tap (click) to the app's listener.
 */
public final class c_2 {
	public final List<f8.c_2> markers = new ArrayList<>();
	public final UiSettings uiSettings = new UiSettings();
	public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2F, null);
	public int mapType;
	public boolean myLocationEnabled;
	public boolean buildingsEnabled;
	private b_2 markerClickListener;

	/** OnMarkerClickListener */
	public interface b_2 {
		boolean a(f8.c_2 marker);
	}

	/** addMarker */
	public f8.c_2 a(f8.d_2 options) {
		f8.c_2 marker = new f8.c_2(options.position, options.title);
		markers.add(marker);
		return marker;
	}

	/** animateCamera */
	public void b(CameraUpdate update) {
		camera = update.apply(camera);
	}

	/** clear: removes the markers */
	public void d() {
		markers.clear();
	}

	/** getCameraPosition */
	public CameraPosition e() {
		return camera;
	}

	/** getUiSettings */
	public UiSettings f() {
		return uiSettings;
	}

	/** moveCamera */
	public void g(CameraUpdate update) {
		camera = update.apply(camera);
	}

	/** setBuildingsEnabled */
	public void h(boolean enabled) {
		buildingsEnabled = enabled;
	}

	/** setMapType */
	public void i(int type) {
		mapType = type;
	}

	/** setMyLocationEnabled */
	public void j(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** setOnMarkerClickListener */
	public void k(b_2 listener) {
		markerClickListener = listener;
	}

	/** The user taps a marker: the listener decides; unconsumed taps change nothing here. */
	public boolean click(f8.c_2 marker) {
		return markerClickListener != null && markerClickListener.a(marker);
	}
}
