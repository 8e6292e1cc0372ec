/*
 * Opens the phone and fax screen, ticks the hearing impaired box, runs the first footer action and
 * waits for navigation away. It then checks both sides of the exchange. The request params hold
 * the phones as a list of maps and keep a hearing_impaired_orig map. The server's received copy in
 * the session has Y for hearing impaired, the first phone number, and a next_screen naming the now
 * current screen.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PhoneFaxScreenTest {
	@Test
	public void phonesAreSentAsAListWithTheHearingValueThenTheNextScreenOpens() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "PhoneFax");
		PhoneFaxScreen screen = (PhoneFaxScreen) activity.navigator.controller;
		android.widget.ImageView box = ((com.gardafen.members.sdk.views.BaseFieldView) screen.fieldViews.get("hearing_impaired")).icon;
		assertFalse(box.isSelected());
		App.tap(box);
		assertTrue(box.isSelected());
		screen.handleAction(screen.formScreen.footerFields.get(0).action, screen.formScreen.footerFields.get(0));
		App.waitFor(() -> activity.navigator.controller != screen);
		List<?> phones = (List<?>) screen.request.params.get("phone_faxes");
		assertEquals("5550101", ((HashMap<?, ?>) phones.get(1)).get("phone_number"));
		assertTrue(((HashMap<?, ?>) screen.request.params.get("hearing_impaired_orig")).containsKey("hearing_impaired"));
		JSONObject received = screen.session.json.optJSONObject("received");
		assertEquals("Y", received.optString("hearing_impaired"));
		assertEquals("5550100", received.optJSONArray("phone_faxes").optJSONObject(0).optString("phone_number"));
		assertEquals(screen.session.json.optString("next_screen"), activity.navigator.controller.formScreen.name);
		// Comparing against an empty name keeps the previous assertion from passing when
		// next_screen is missing and both sides are empty.
		assertNotEquals("", activity.navigator.controller.formScreen.name);
	}
}
