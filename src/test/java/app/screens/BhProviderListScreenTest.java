package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BhProviderListScreenTest {
	@Test
	public void listsProvidersOpensAProfileAndAppliesFiltersOnReturn() throws Exception {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "BhProviderList");
		BhProviderListScreen screen = (BhProviderListScreen) activity.navigator.controller;
		assertEquals(1, screen.cells.size());
		assertEquals("Dr A", screen.cells.get(0).title);
		assertTrue(screen.cells.get(0).bhAcceptsVideo);
		assertFalse(screen.cells.get(0).bhCanPrescribe);
		assertEquals("", screen.cells.get(0).vpcpLabel);
		assertFalse(screen.allowsRefresh());

		screen.request.params.put("age", "30");
		screen.request.params.put("lang", "en");
		screen.request.params.put("zip", "1");
		screen.formScreen.data.put("filter_data", new JSONObject("{\"state\":\"TX\",\"age\":null,\"lang\":\"\"}"));
		screen.listView.getChildAt(0).performClick();
		assertEquals("ConsultationBhProviderProfile", activity.navigator.modalNavigator().controller.formScreen.name);
		activity.onBackPressed();
		assertEquals(null, activity.navigator.modalNavigator());
		assertEquals("{zip=1, state=TX}", new java.util.TreeMap<>(screen.request.params).descendingMap().toString());
	}
}
