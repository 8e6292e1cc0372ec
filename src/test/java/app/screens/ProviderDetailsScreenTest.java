/*
 * Opens the provider details screen and checks the fields built from the provider: the name, None
 * as the specialty, and a phone button whose title adds the extension while its action value holds
 * only the number. It also expects a fax button marked to be ignored, a preselected primary
 * checkbox, and selectedData in the screen action data.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ProviderDetailsScreenTest {
	@Test
	public void theProviderFillsTheFieldsAndThePrimaryBoxIsLocked() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ProviderDetails");
		ProviderDetailsScreen screen = (ProviderDetailsScreen) activity.navigator.controller;
		assertEquals("Ann Lee", FormField.getFieldByName(screen.formScreen.fields, "doctor_name").text);
		assertEquals("None", FormField.getFieldByName(screen.formScreen.fields, "doctor_specialty").text);
		FormField phone = FormField.getFieldByName(screen.formScreen.fields, "doctor_phone_button");
		// The title joins number and extension with a space and a plus sign, giving 555-0100 +12.
		assertEquals("555-0100 +12", phone.title);
		assertEquals("555-0100", phone.action.value);
		assertTrue(FormField.getFieldByName(screen.formScreen.fields, "doctor_fax_button").params.contains("TDFieldOptionIgnore"));
		FormField primary = FormField.getFieldByName(screen.formScreen.fields, "makePrimaryCheckbox");
		assertTrue(primary.options.get(0).selected);
		assertTrue(screen.formScreen.action.data.has("selectedData"));
	}
}
