/*
 * Checks that a failed submit shows the server's error and stays on the screen. It also tests a
 * helper that folds indexed params under one prefix into a list of maps, and helpers that format
 * served timestamps in a given time zone.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import api.ApiRequest;
import app.ui.AppUtils;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ScreenControllerTest {
	@Test
	public void aFailedSubmitShowsTheServersErrorAndStays() {
		MainActivity activity = App.start();
		ScreenController welcome = activity.navigator.controller;
		FieldAction submit = new FieldAction();
		submit.type = "submit";
		submit.value = "no/such/form";
		// The submit targets an endpoint the test server does not know, and its error becomes the
		// dialog's message.
		welcome.handleAction(submit, null);
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unknown endpoint: no/such/form", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
		assertEquals(welcome, activity.navigator.controller);
	}

	@Test
	public void normalizesIndexedParamsUnderThePrefixOnly_andFormatsServedDates() {
		ApiRequest request = new ApiRequest();
		request.params.put("phone_faxes.1.number", "2");
		request.params.put("phone_faxes.0.number", "1");
		request.params.put("emails.0.address", "a@b");
		// Entries are ordered by their index rather than by insertion, so index 1, put first,
		// still lands second. Keys under other prefixes, like emails, stay flat.
		AppUtils.normalizeRequest(request, "phone_faxes.");
		List<?> phones = (List<?>) request.params.get("phone_faxes");
		assertEquals("1", ((Map<?, ?>) phones.get(0)).get("number"));
		assertEquals("2", ((Map<?, ?>) phones.get(1)).get("number"));
		assertEquals("a@b", request.params.get("emails.0.address"));
		assertFalse(request.params.containsKey("phone_faxes.0.number"));

		assertEquals("May 1, 2024", AppUtils.formatDate("America/Chicago", "2024-05-01T10:00:00Z"));
		// 00:30 UTC on May 1 is 7:30 PM on April 30 in Chicago, which is five hours behind UTC
		// under daylight time.
		assertEquals("Apr 30, 2024 7:30 PM", AppUtils.formatDateTime("America/Chicago", "2024-05-01T00:30:00Z"));
		// An empty zone still formats a plain date, and text that is not a date comes back
		// unchanged.
		assertEquals("May 1, 2024", AppUtils.formatDate("", "2024-05-01"));
		assertEquals("soon", AppUtils.formatDate("UTC", "soon"));
	}
}
