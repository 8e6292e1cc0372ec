/*
 * Covers the primary care provider form. A picked provider fills the name, phone and extension
 * fields. buildFormData turns the fields into request params, including a send flag of N and a
 * phone list whose entries keep their type codes. Required-field checks refuse Next without an
 * attached image. The behavioral health contact screen chooses its next screen from
 * provider_can_prescribe. A filled form with a photo is posted, and the photo's uuid comes back in
 * the session.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.TdFormField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

import api.ApiRequest;
import messages.ListItem;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PcpScreenTest {
	@Test
	public void aPickedProviderFillsTheFormWhichIsSentNormalized() throws Exception {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "Pcp");
		PcpScreen screen = (PcpScreen) activity.navigator.controller;
		screen.populateProviderFields(new ListItem("Ann Lee", "", new JSONObject("{\"provider\":{\"first_nm\":\"Ann\",\"last_nm\":\"Lee\","
				+ "\"party_phone_faxes\":[{\"phone_fax_type_cd\":\"PHONEFAXTYPE_WORK\",\"area_code\":\"555\",\"phone_number\":\"1234567\",\"extension\":\"12\"},"
				+ "{\"phone_fax_type_cd\":\"PHONEFAXTYPE_WORKFAX\",\"area_code\":\"555\"}]}}"), null));
		// The work phone, area code 555 and number 1234567, shows as (555) 123-4567, while the fax
		// entry has an area code but no phone_number and shows empty.
		assertEquals("(555) 123-4567", ((TdFormField) screen.fieldViews.get("pcp.phone_faxes.0.phone_number")).getFieldValue());
		assertEquals("", ((TdFormField) screen.fieldViews.get("pcp.phone_faxes.1.phone_number")).getFieldValue());
		assertEquals("12", ((TdFormField) screen.fieldViews.get("pcp.phone_faxes.0.phone_extension")).getFieldValue());

		ApiRequest request = screen.buildFormData();
		// Nothing in this test sets the send choice, and the param goes out as N.
		assertEquals("N", request.params.get("send_ccr_to_pcp_flg"));
		List<?> phones = (List<?>) request.params.get("pcp.phone_faxes");
		assertEquals("PHONEFAXTYPE_WORKFAX", ((HashMap<?, ?>) phones.get(1)).get("phone_fax_type_cd"));

		// With no image attached, validation returns false and raises an alert with the image rule
		// message.
		assertFalse(screen.validateRequiredFields(screen.formScreen.footerFields.get(0)));
		assertEquals("At least 1 image is required for this type of visit",
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void nextWithoutAPhotoForADermatologyPhoneVisitIsRefused() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "Pcp");
		activity.navigator.controller.fieldViews.get("nextButton").performClick();
		assertEquals("At least 1 image is required for this type of visit",
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Staying on Pcp shows that Next was refused, not merely that a dialog appeared.
		assertEquals("Pcp", activity.navigator.controller.formScreen.name);

		// A photo attached, then none in the picker (the screen built anew): refused again.
		PcpScreen screen = (PcpScreen) activity.navigator.controller;
		((com.gardafen.members.sdk.views.PhotoPickerFieldView) screen.fieldViews.get("attached_images"))
				.updatePhoto(new com.gardafen.members.sdk.data.AttachmentData("/a/b.png", "", "u1"), false, null);
		// Dialogs are reset between the two validations, so the alert asserted below can come only
		// from the validation that follows refresh.
		screen.validateRequiredFields(null);
		ShadowAlertDialog.reset();
		screen.refresh();
		screen.validateRequiredFields(null);
		assertEquals("At least 1 image is required for this type of visit",
				org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aBhContactWhoseProviderCannotPrescribeRunsTheNextScreensActionInstead() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ConsultationBhContact");
		PcpScreen screen = (PcpScreen) activity.navigator.controller;
		// With provider_can_prescribe true the action opens BhPrescriberInfo; after going back,
		// false keeps the current screen named Pcp.
		screen.request.params.put("provider_can_prescribe", true);
		screen.handleAction(screen.formScreen.action, null);
		assertEquals("BhPrescriberInfo", activity.navigator.controller.formScreen.name);

		activity.navigator.goBack();
		screen.request.params.put("provider_can_prescribe", false);
		screen.handleAction(screen.formScreen.action, null);
		assertEquals("Pcp", activity.navigator.controller.formScreen.name);
	}

	@Test
	public void nextWithTheRequiredFieldsFilledAndAPhotoSendsTheForm() throws Exception {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "Pcp");
		PcpScreen screen = (PcpScreen) activity.navigator.controller;
		// the extension is optional: it stays empty
		for (String name : List.of("pcp.first_nm", "pcp.last_nm", "pcp.phone_faxes.0.phone_number", "pcp.phone_faxes.1.phone_number")) {
			((TdFormField) screen.fieldViews.get(name)).setTextValue("5551234567");
		}
		((com.gardafen.members.sdk.views.PhotoPickerFieldView) screen.fieldViews.get("attached_images"))
				.updatePhoto(new com.gardafen.members.sdk.data.AttachmentData("/a/b.png", "", "u1"), false, null);
		int sent = App.server.requests.size();
		screen.fieldViews.get("nextButton").performClick();
		// Requests are searched only after the count taken before the click, so an earlier form
		// submit cannot end the wait.
		App.waitFor(() -> App.server.requests.stream().skip(sent).anyMatch("POST /forms/submit"::equals));
		App.waitFor(() -> screen.session != null && screen.session.json.has("received"));
		// The uuid u1 given to the attached photo must come back inside the received
		// attached_images.
		assertEquals("u1", screen.session.json.getJSONObject("received").getJSONArray("attached_images").getJSONObject(0).getString("uuid"));
	}
}
