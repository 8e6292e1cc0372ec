package container;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services Maps' MapView (renamed as the app calls it: a = getMapAsync,
 * b = onCreate, g = onResume, c = onDestroy, d = onLowMemory). Play services do not run here and
 * nothing is drawn: the view holds one map stand-in (d8.c_2) from onCreate to onDestroy and hands it
 * to each getMapAsync callback once it exists.
 */
public class FieldContainer extends FrameLayout {
	private d8.c_2 map;
	private final List<d8.f_2> waiting = new ArrayList<>();
	private boolean resumed;

	public FieldContainer(Context context) {
		super(context);
	}

	/** getMapAsync: the callback gets the map now if it exists, else when onCreate makes it. */
	public void a(d8.f_2 callback) {
		if (map != null) {
			callback.a(map);
		} else {
			waiting.add(callback);
		}
	}

	/** onCreate */
	public void b(Bundle savedState) {
		map = new d8.c_2();
		for (d8.f_2 callback : waiting) {
			callback.a(map);
		}
		waiting.clear();
	}

	/** onResume */
	public void g() {
		resumed = true;
	}

	/** onPause */
	public void f() {
		resumed = false;
	}

	/** onDestroy: the map and the waiting callbacks go. */
	public void c() {
		resumed = false;
		map = null;
		waiting.clear();
	}

	/** onLowMemory: the markers are dropped while the view is not shown. */
	public void d() {
		if (map != null && !resumed) {
			map.d();
		}
	}
}
