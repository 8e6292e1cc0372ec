/*
 * Checks that the pharmacy sections screen turns its two object sections into entries, the second
 * with an empty title. It shows a row combining a title and a distance on two lines, and tapping a
 * row submits that row's section_id.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PharmacySectionsScreenTest {
	@Test
	public void objectSectionsBecomeRowsAndATappedRowIsSubmitted() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "PharmacySections");
		PharmacySectionsScreen screen = (PharmacySectionsScreen) activity.navigator.controller;
		assertEquals(2, screen.entries.size());
		assertEquals("", screen.entries.get(1).title);
		assertTrue(App.texts(screen.container).contains("Nearby\n2 mi"));
		// The second child counted from the end is tapped, and its submitted section_id must be
		// near.
		screen.container.getChildAt(screen.container.getChildCount() - 2).performClick();
		App.waitFor(() -> screen.session != null);
		assertEquals("near", screen.session.json.optJSONObject("received").optJSONObject("selectedData").optString("section_id"));
	}
}
