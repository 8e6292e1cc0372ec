/*
 * Checks that the consult action stores the consult id from the screen action data in preferences
 * and navigates to Welcome. With that data entry removed, a null action leaves the stored id as it
 * was.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class OnDemandConsultScreenTest {
	@Test
	public void anActionStartsTheConsultOfTheScreenAction() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "OnDemandConsult");
		OnDemandConsultScreen screen = (OnDemandConsultScreen) activity.navigator.controller;
		screen.handleAction(screen.formScreen.footerFields.get(0).action, screen.formScreen.footerFields.get(0));
		assertEquals(123L, GardafenSdk.getLongPreference("pref_consult_id", 0));
		assertEquals("Welcome", activity.navigator.controller.formScreen.name);

		// Removing the key shows that a missing id neither overwrites nor clears the stored 123.
		screen.formScreen.action.data.remove("start_onDemand_consult_id");
		screen.handleAction(null, null);
		assertEquals(123L, GardafenSdk.getLongPreference("pref_consult_id", 0));
	}
}
