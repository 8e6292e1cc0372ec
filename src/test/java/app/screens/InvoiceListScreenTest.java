/*
 * Opens the Invoices screen in a Robolectric activity and checks two things. Its single invoice
 * item becomes a list row, titled with the item description and subtitled with the formatted date.
 * Each onResume then rebuilds the rows from the screen_data entry.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.AppUtils;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class InvoiceListScreenTest {
	@Test
	public void invoicesWithItemsAreListedAndEachResumeRefreshes() throws Exception {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "Invoices");
		InvoiceListScreen screen = (InvoiceListScreen) activity.navigator.controller;
		assertEquals(1, screen.listItems.size());
		assertEquals("Visit fee", screen.listItems.get(0).title);
		// The expected subtitle comes from the same formatter with the UTC zone, so the check
		// follows whatever format AppUtils produces.
		String date = AppUtils.formatDateTime("UTC", "2020-01-02T10:00:00Z");
		assertEquals(date, screen.listItems.get(0).subtitle);
		assertTrue(App.texts(screen.container).contains(date));

		// A screen_data value that is not an object leaves the previous row in place, while an
		// object with invoices replaces it.
		screen.formScreen.data.put("screen_data", "none");
		screen.onResume();
		assertEquals(1, screen.listItems.size());
		screen.formScreen.data.put("screen_data", new JSONObject("{\"invoices\":[{\"invoice_items\":[{\"description\":\"Lab\"}]}]}"));
		screen.onResume();
		assertEquals("Lab", screen.listItems.get(0).title);
	}
}
