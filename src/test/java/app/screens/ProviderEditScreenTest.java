/*
 * Drives the provider edit screen inside a started activity and checks how it prefills its form
 * and what request it builds. The first test opens the search screen first so that saving has a
 * screen to come back to. It then reads field values, builds the request, presses the footer
 * action and waits for the session before checking the search screen's selected provider. The
 * second test loads the edit screen directly and removes its screen data, so the form is sent just
 * as it was filled.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import api.ApiRequest;
import events.ActivityType;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ProviderEditScreenTest {
	@Test
	public void theEditIsSavedAndTheSearchScreenShowsTheSavedProvider() {
		MainActivity activity = App.start();
		// The search screen goes on the stack first; after saving, the navigator is expected to
		// return to it.
		activity.navigator.openScreen(false, false, "ProviderSearch");
		activity.navigator.openScreen(false, false, "ProviderEdit");
		ProviderEditScreen edit = (ProviderEditScreen) activity.navigator.controller;
		FormField specialty = FormField.getFieldByName(edit.formScreen.fields, "provider_specialties.0.provider_taxonomy_cd");
		assertTrue(specialty.options.get(0).selected);
		assertFalse(specialty.options.get(1).selected);
		assertEquals("Ann", FormField.getFieldByName(edit.formScreen.fields, "first_nm").text);
		assertEquals("(555) 0100", FormField.getFieldByName(edit.formScreen.fields, "phone_faxes.0.phone_number").text);
		assertTrue(FormField.getFieldByName(edit.formScreen.fields, "pcp_flg").options.get(0).selected);

		// A stack refresh runs before the request is built, so the ids asserted below are those
		// the screen holds after that event.
		edit.onActivityEvent(ActivityType.REFRESH_STACK, null);
		ApiRequest request = edit.buildFormData();
		// The specialty id is expected as an integer and the phone ids as strings, since
		// assertEquals compares the boxed types too.
		assertEquals(3, request.params.get("provider_specialties.0.provider_specialty_id"));
		assertEquals("11", request.params.get("phone_faxes.0.party_phone_fax_id"));
		assertEquals("12", request.params.get("phone_faxes.1.party_phone_fax_id"));
		assertEquals(5, request.params.get("provider_id"));

		edit.handleAction(edit.formScreen.footerFields.get(0).action, edit.formScreen.footerFields.get(0));
		// Saving finishes asynchronously; the test waits for the session, then runs the main
		// looper for 100 ms so the return to the search screen can happen before the checks.
		App.waitFor(() -> edit.session != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.navigator.controller instanceof ProviderSearchScreen);
		JSONObject selected = ((JSONObject) activity.navigator.controller.formScreen.data.get("screen_data")).optJSONObject("selectedData");
		assertEquals("Anna", selected.optJSONObject("provider").optString("first_nm"));
	}

	@Test
	public void withoutAProviderInTheScreenDataTheFormIsSentAsFilled() {
		MainActivity activity = App.start();
		ProviderEditScreen edit = (ProviderEditScreen) com.gardafen.members.sdk.data.FormScreen.loadScreenByName(activity, "ProviderEdit");
		// With no screen_data there is no stored provider to take ids from, so the request holds
		// only what the fields hold.
		edit.formScreen.data.remove("screen_data");
		activity.navigator.showScreen(edit, false, null, null);
		ApiRequest request = edit.buildFormData();
		assertEquals("Anna", request.params.get("first_nm"));
		assertFalse(request.params.containsKey("phone_faxes.1.party_phone_fax_id"));
	}
}
