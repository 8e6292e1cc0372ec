/*
 * Checks that the schedule-date screen chooses its request mode from the picker's text and copies
 * the chosen date into a second parameter.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.TdFormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiRequest;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDateScreenTest {
	@Test
	public void theModeFollowsThePickerAndTheDateIsCopied() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ScheduleDate");
		ScheduleDateScreen screen = (ScheduleDateScreen) activity.navigator.controller;
		TdFormField picker = (TdFormField) screen.fieldViews.get("request_date");
		picker.setTextValue("As soon as possible");
		// The as-soon-as-possible text maps to mode OND and a date maps to SCH; the request is
		// built again after each change.
		assertEquals("OND", screen.buildFormData().params.get("mode"));
		picker.setTextValue("2024-05-01");
		ApiRequest request = screen.buildFormData();
		assertEquals("SCH", request.params.get("mode"));
		// request_dt must equal request_date whatever format the screen produces, so the two
		// params are compared with each other instead of with a literal.
		assertEquals(request.params.get("request_date"), request.params.get("request_dt"));
	}
}
