/*
 * Checks that confirming the ConfirmRequest screen posts the form to /forms/submit and then opens
 * RequestConfirmed. The sent params hold phone_faxes as a list of HashMaps, the second with number
 * 5550199. The session JSON shows the first entry, 5550100.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

import api.ApiRequest;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ConfirmScreenTest {
	@Test
	public void confirmSendsTheNormalizedFormAndOpensTheNextScreen() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ConfirmRequest");
		ConfirmScreen confirm = (ConfirmScreen) activity.navigator.controller;
		// Runs the first footer field's action directly, as pressing that footer button would.
		confirm.handleAction(confirm.formScreen.footerFields.get(0).action, confirm.formScreen.footerFields.get(0));
		App.waitFor(() -> "RequestConfirmed".equals(activity.navigator.controller.formScreen.name));
		ApiRequest sent = confirm.request;
		List<?> phones = (List<?>) sent.params.get("phone_faxes");
		assertEquals("5550199", ((HashMap<?, ?>) phones.get(1)).get("phone_number"));
		assertTrue(confirm.session.json.toString().contains("\"phone_faxes\":[{\"phone_number\":\"5550100\"}"));
		assertTrue(App.server.requests.contains("POST /forms/submit"));
	}
}
