/*
 * Drives the BhProviderList screen through the testing.App harness. It opens the screen and waits
 * for the served rows. It then checks how a profile modal and a filter modal feed new request
 * parameters back into the list. App.start gives each test its own MainActivity, and App.waitFor
 * polls until the asynchronous loads have landed.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BhProviderListScreenTest {
	@Test
	public void listsProvidersOpensAProfileAndAppliesFiltersOnReturn() throws Exception {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "BhProviderList");
		BhProviderListScreen screen = (BhProviderListScreen) activity.navigator.controller;
		// The rows arrive asynchronously, so the test polls until all three cells exist before
		// reading any of them.
		App.waitFor(() -> screen.cells.size() == 3);
		assertEquals("Dr A", screen.cells.get(0).title);
		assertTrue(screen.cells.get(0).bhAcceptsVideo);
		assertFalse(screen.cells.get(0).bhCanPrescribe);
		assertTrue(screen.cells.get(2).bhCanPrescribe);
		assertEquals("", screen.cells.get(0).vpcpLabel);
		assertFalse(screen.allowsRefresh());

		// Seeding age, lang and zip before opening the profile shows which keys survive the
		// return. The filter data sets state to "TX", age to null and lang to "". After going
		// back, zip (not in the filter data) stays, state is added, and age and lang are dropped.
		screen.request.params.put("age", "30");
		screen.request.params.put("lang", "en");
		screen.request.params.put("zip", "1");
		screen.formScreen.data.put("filter_data", new JSONObject("{\"state\":\"TX\",\"age\":null,\"lang\":\"\"}"));
		screen.listView.getChildAt(0).performClick();
		screens.ScreenController profile = activity.navigator.modalNavigator().controller;
		assertEquals("ConsultationBhProviderProfile", profile.formScreen.name);
		assertEquals(11, profile.selectedData.get("id"));
		// The profile reports back to the list through modalDelegate, and that link is how closing
		// it reaches the list's request params.
		assertSame(screen, profile.formScreen.modalDelegate);
		activity.onBackPressed();
		assertEquals(null, activity.navigator.modalNavigator());
		// Copying into a TreeMap and reversing it gives a fixed key order (zip before state), so
		// the string check does not depend on the map's own iteration order.
		assertEquals("{zip=1, state=TX}", new java.util.TreeMap<>(screen.request.params).descendingMap().toString());
	}

	@Test
	public void theFiltersAppliedOnItsFilterModalChooseTheListShownUntilReset() {
		MainActivity activity = App.start();
		BhProviderListScreen screen = (BhProviderListScreen) App.show(activity, "BhProviderList");
		// Picking the "es" option and saving yields lang=Spanish. The switch the served filter
		// starts with checked adds accepts_video=Y.
		screen.fieldViews.get("filterButton").performClick();
		FilterScreen filter = (FilterScreen) activity.navigator.modalNavigator().controller;
		filter.filterRows.get(0).filterRowView.filterOptionViews.get("es").performClick();
		filter.fieldViews.get("saveButton").performClick();
		assertNull(activity.navigator.modalNavigator());
		assertEquals("{lang=Spanish, accepts_video=Y}", new java.util.TreeMap<>(screen.request.params).descendingMap().toString());
		// With those filters only Dr B is left, shown as its name and a "PhD" line.
		App.waitFor(() -> App.texts(screen.listView).equals(java.util.Arrays.asList("Dr B", "PhD")));

		screen.fieldViews.get("filterButton").performClick();
		// Reset asks twice: first a dialog found by its "Reset" text, then an AlertDialog whose
		// positive button confirms.
		activity.navigator.modalNavigator().controller.fieldViews.get("resetButton").performClick();
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Reset", android.view.View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// The reset reaches the list through the main looper, so the looper is drained before the
		// params are read.
		ShadowLooper.idleMainLooper();
		assertEquals("{}", screen.request.params.toString());
		// With no filters the full list returns, including the extra "Available today" line under
		// Dr A.
		App.waitFor(() -> App.texts(screen.listView).equals(java.util.Arrays.asList("Dr A", "LCSW", "Available today", "Dr B", "PhD", "Dr C", "LMFT")));
	}
}
