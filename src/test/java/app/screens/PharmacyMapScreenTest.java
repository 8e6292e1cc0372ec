/*
 * Checks the pharmacy results screen both without and with the maps services package installed.
 * Without it, the view selector is hidden, the two stores are listed with distances under a
 * footer, and tapping a store row submits its id. With it, only the first store gets a marker and
 * the camera bounds are fitted. Clicking the marker recolors it, zooms in and shows a store card
 * whose retry button submits the same store.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.gardafen.members.sdk.data.PharmacyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PharmacyMapScreenTest {
	@Test
	public void withoutMapsTheStoresAreListedAndARowIsSubmitted() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "PharmacyResults");
		PharmacyMapScreen screen = (PharmacyMapScreen) activity.navigator.controller;
		assertEquals(View.GONE, screen.fieldViews.get("viewSelector").getVisibility());
		assertEquals(2, screen.items.size());
		assertTrue(App.texts(screen.container).contains("1.2 mi"));
		assertEquals("Don't see the one you want?", screen.getFooterTitle());
		screen.visibleLimit = 1;
		assertTrue(screen.hasMoreItems());
		// Store rows sit just above the footer, so with two stores the child two places before the
		// footer is the first store's row, submitted as p1.
		View firstRow = screen.container.getChildAt(screen.container.indexOfChild(screen.footerView) - 2);
		firstRow.performClick();
		App.waitFor(() -> screen.session != null);
		assertEquals("p1", screen.session.json.optJSONObject("received").optJSONObject("selectedData").optString("id"));
	}

	@Test
	public void aMarkerOpensTheStoreCardWhoseButtonSubmitsTheStore() {
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		// This installed package is the only setup difference from the list test, and with it the
		// screen has markers and a map.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "PharmacyResults");
		PharmacyMapScreen screen = (PharmacyMapScreen) activity.navigator.controller;
		List<?> stores = (List<?>) screen.formScreen.data.get("pharmacies_list_data");
		PharmacyStore cvs = (PharmacyStore) stores.get(0);
		assertNotNull(cvs.marker);
		assertNull(((PharmacyStore) stores.get(1)).marker);
		GoogleMap map = mapOf(screen);
		assertEquals(9.99375, map.getCameraPosition().bounds.southwest.latitude, 1e-9);
		assertEquals(10.00625, map.getCameraPosition().bounds.northeast.latitude, 1e-9);

		assertTrue(map.click(cvs.marker));
		assertEquals(120F, cvs.marker.icon.hue, 0);
		assertTrue(map.getCameraPosition().zoom >= 14F);
		List<String> card = App.texts(screen.rootView);
		assertTrue(card.contains("CVS") && card.contains("1 Main St Springfield, IL 62701") && card.contains("24h"));
		// The card shows the hours text itself but no Hours label.
		assertTrue(!card.contains("Hours"));
		find(screen.rootView).performClick();
		App.waitFor(() -> screen.session != null);
		assertEquals("p1", screen.session.json.optJSONObject("received").optJSONObject("selectedData").optString("id"));
	}

	/**
	 * Depth-first search that returns the first RetryButton in child order, or null if the tree
	 * has none; a view that is not a group ends its branch because the loop condition fails at
	 * once.
	 */
	private static View find(View view) {
		if (view instanceof com.gardafen.members.sdk.views.RetryButton) {
			return view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = find(((android.view.ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static GoogleMap mapOf(PharmacyMapScreen screen) {
		// The one-element array lets the lambda store the map; found[0] is read right after
		// getMapAsync, so null is returned if the callback has not run by then.
		GoogleMap[] found = new GoogleMap[1];
		((com.gardafen.members.sdk.views.TextFieldView) screen.fieldViews.get("pharmacyMap")).getMapAsync(map -> found[0] = map);
		return found[0];
	}
}
