/*
 * Drives the appointment times screen: choosing three requested times, checking they are distinct,
 * and sending them on. open() loads the screen by name, sets phone_only on its request params when
 * asked, and only then shows it. pick() fills the requested_dates.N pickers in order. The tests
 * check the communication method field, the validation dialog, and that a tap on an empty picker
 * opens the date and time dialogs first.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.DateTimePickerView;
import com.gardafen.members.sdk.views.TdFormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class AppointmentTimesControllerTest {
	private static AppointmentTimesController open(MainActivity activity, boolean phoneOnly) {
		AppointmentTimesController screen = (AppointmentTimesController) FormScreen.loadScreenByName(activity, "AppointmentTimes");
		if (phoneOnly) {
			screen.request.params.put("phone_only", true);
		}
		activity.navigator.showScreen(screen, false, null, null);
		return screen;
	}

	private static void pick(AppointmentTimesController screen, String... times) {
		for (int i = 0; i < times.length; i++) {
			((DateTimePickerView) screen.fieldViews.get("requested_dates." + i)).setFieldValue(times[i]);
		}
	}

	@Test
	public void threeDistinctTimesAreSentByVideoAndLeadToTheNextScreen() throws Exception {
		MainActivity activity = App.start();
		AppointmentTimesController screen = open(activity, false);
		TdFormField method = (TdFormField) screen.fieldViews.get("communication_method");
		// Without phone_only the method defaults to VIDEO, stays unlocked and keeps its drop-down
		// arrow attached.
		assertEquals("VIDEO", method.getFieldValue());
		assertFalse(method.getField().params.contains("TDFieldOptionLocked"));
		assertNotNull(method.getDownArrow().getParent());

		pick(screen, "2024-05-01 10:00", "2024-05-01 11:00", "2024-05-02 09:00");
		FormField request = FormField.getFieldByName(screen.formScreen.fields, "requestButton");
		// Running the request button's action first leaves a pending screen; the test then waits
		// until AppointmentRequested is current and nothing is pending.
		screen.handleAction(request.action, request);
		assertTrue(activity.navigator.hasPendingScreen());
		App.waitFor(() -> "AppointmentRequested".equals(activity.navigator.controller.formScreen.name));
		assertFalse(activity.navigator.hasPendingScreen());
		// The session JSON keeps the times in picker order, and the request params get
		// mode_of_delivery "Scheduled".
		assertEquals("[\"2024-05-01 10:00\",\"2024-05-01 11:00\",\"2024-05-02 09:00\"]", screen.session.json.getJSONArray("requested_dates").toString());
		assertEquals("VIDEO", screen.session.json.getString("method_of_delivery"));
		assertEquals("Scheduled", screen.request.params.get("mode_of_delivery"));
	}

	@Test
	public void repeatedTimesAreRefusedAndPhoneOnlyLocksThePhone() {
		MainActivity activity = App.start();
		AppointmentTimesController screen = open(activity, true);
		TdFormField method = (TdFormField) screen.fieldViews.get("communication_method");
		// phone_only forces PHONE, adds the locked option and detaches the arrow from its parent.
		assertEquals("PHONE", method.getFieldValue());
		assertTrue(method.getField().params.contains("TDFieldOptionLocked"));
		assertNull(method.getDownArrow().getParent());

		pick(screen, "2024-05-01 10:00", "2024-05-01 10:00", "2024-05-02 09:00");
		// Two equal times fail validation with a dialog and no navigation.
		assertFalse(screen.validateForm());
		assertFalse(activity.navigator.hasPendingScreen());
		assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Selected appointment times must be unique"));
		App.talkBack(true);
		// With the reader on, the same message is numbered "1 of 1:"; the switch is turned off in
		// finally so that a failed assertion cannot leave it on.
		try {
			assertFalse(screen.isFormValid());
			assertTrue(App.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("1 of 1: Selected appointment times must be unique"));
		} finally {
			App.talkBack(false);
		}
	}

	@Test
	public void aTapOnAnEmptyPickerOnlyOpensTheCalendarAndClockThenTheFieldsActionRuns() {
		MainActivity activity = App.start();
		AppointmentTimesController screen = open(activity, false);
		DateTimePickerView first = (DateTimePickerView) screen.fieldViews.get("requested_dates.0");
		// The first picker is given the request button's action, so the test can tell whether a
		// tap runs it.
		first.getField().action = FormField.getFieldByName(screen.formScreen.fields, "requestButton").action;
		// On an empty picker the tap only opens the date dialog, so no screen is pending.
		first.performClick();
		assertFalse(activity.navigator.hasPendingScreen());
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months count from 0, so 4 is May and the date becomes 2024-05-01.
		date.updateDate(2024, 4, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the date brings up the time dialog through the main looper, so the looper is
		// idled before the dialog is read.
		ShadowLooper.idleMainLooper();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(10, 0);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2024-05-01 10:00", first.getFieldValue());

		((DateTimePickerView) screen.fieldViews.get("requested_dates.1")).setFieldValue("2024-05-01 11:00");
		((DateTimePickerView) screen.fieldViews.get("requested_dates.2")).setFieldValue("2024-05-02 09:00");
		// Now that the picker holds a value, the tap runs the field's action, and with three
		// distinct times it reaches AppointmentRequested.
		first.performClick();
		App.waitFor(() -> "AppointmentRequested".equals(activity.navigator.controller.formScreen.name));
	}
}
