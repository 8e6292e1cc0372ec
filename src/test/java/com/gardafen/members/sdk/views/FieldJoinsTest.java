/*
 * Robolectric tests for field views reached from the served "Joins" and "ScheduleDate" screens:
 * the plan autocomplete box, form validation with its error card, an animated tick, a bullet list
 * and the schedule date picker. Each test opens a screen and takes views from the controller's
 * fieldViews map by field name. It then changes text or field params directly and reads back
 * values, error messages and layout sizes.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import screens.ScreenController;
import testing.App;

/**
 * Views that only a text field's box, the form's validation or a field type reach (served screen "Joins").
 */
@RunWith(RobolectricTestRunner.class)
public class FieldJoinsTest {

	/**
	 * Package-visible and static so other tests can open the same screen. It returns the
	 * controller whose fieldViews map is keyed by field name.
	 */
	static ScreenController open(MainActivity activity) {
		return App.show(activity, "Joins");
	}

	@Test
	public void planBoxSuggestsTheServedOptionsAndSendsTheChosenValue() {
		TdFormField plan = (TdFormField) open(App.start()).fieldViews.get("plan");
		AutocompleteFieldView box = (AutocompleteFieldView) plan.getEditText();
		// The drop-down items keep the served order and spelling, including the trailing space in
		// "plan a ".
		assertEquals("[Banana, Plan A, plan a ]", box.getDropDownItems().toString());
		// Text equal to an option's display text sends that option's value ("Plan A" gives "A1").
		// Text matching no option exactly is sent as typed, so case and trailing spaces matter.
		box.setText("Plan A");
		assertEquals("A1", plan.getFieldValue());
		box.setText("plan a");
		assertEquals("plan a", plan.getFieldValue());
		assertNull(box.getFieldErrorMessage());
		// Params are read when validating, so adding one takes effect at once. An unmatched text
		// then gets the not-recognized message, and empty text gets the missing-field message
		// instead.
		box.getField().params.add("TDFieldOptionValidateOptions");
		assertEquals("Insurance plan not recognized. Please enter a recognized plan.", box.getFieldErrorMessage());
		box.setText("");
		assertEquals("Plan field is missing", box.getFieldErrorMessage());
	}

	@Test
	public void thePlanBoxIsCheckedByItsOwnOptions() {
		ScreenController screen = open(App.start());
		TdFormField plan = (TdFormField) screen.fieldViews.get("plan");
		// An optional plan passes validation with nothing entered.
		plan.getField().params.add("TDFieldOptionIsOptional");
		assertTrue(screen.validateForm());
		// Once options are validated, even an optional field fails on a text that matches no
		// option. The message is then shown inside the field's own view.
		plan.getField().params.add("TDFieldOptionValidateOptions");
		plan.getEditText().setText("qwerty");
		assertFalse(screen.validateForm());
		assertTrue(App.texts(plan).contains("Insurance plan not recognized. Please enter a recognized plan."));
	}

	@Test
	public void failedValidationListsTheFieldsOnACardUntilFixed() {
		ScreenController screen = open(App.start());
		// With nothing entered, the whole form fails and the error card lists the plan field's
		// title.
		assertFalse(screen.validateForm());
		TextView list = screen.errorCard.findViewById(form.ViewIds.txt_error_models);
		assertEquals("Plan", list.getText().toString());
		assertEquals(View.VISIBLE, screen.errorCard.getVisibility());
		// The span covering the four characters of "Plan" is a LinkSpan. Clicking it moves focus
		// into that field's EditText.
		LinkSpan[] links = ((Spanned) list.getText()).getSpans(0, 4, LinkSpan.class);
		links[0].onClick(list);
		TdFormField plan = (TdFormField) screen.fieldViews.get("plan");
		assertTrue(plan.getEditText().isFocused());
		// "Banana" is one of the served options, so validation passes and the error card is
		// hidden.
		plan.getEditText().setText("Banana");
		assertTrue(screen.validateForm());
		assertEquals(View.GONE, screen.errorCard.getVisibility());
	}

	@Test
	public void tickDrawsItselfIn() {
		AnimatedCheckView tick = (AnimatedCheckView) open(App.start()).fieldViews.get("done");
		// The width is 20 dp, rounded to whole pixels with the display density.
		assertEquals(Math.round(20 * tick.getResources().getDisplayMetrics().density), tick.getLayoutParams().width);
		tick.setVisibility(View.INVISIBLE);
		// Starting the animation twice in a row is allowed and leaves the tick VISIBLE, even
		// though it was set INVISIBLE just before.
		tick.startAnimation();
		tick.startAnimation();
		assertEquals(View.VISIBLE, tick.getVisibility());
	}

	@Test
	public void bulletListShowsEachOptionBesideItsBullet() {
		ViewGroup tips = (ViewGroup) open(App.start()).fieldViews.get("tips");
		// The texts alternate between a bullet character and an option's text, one pair per served
		// option.
		assertEquals("[\u2022, Rest, \u2022, Drink water]", App.texts(tips).toString());
		BulletItemView item = (BulletItemView) tips.getChildAt(1);
		float density = item.getResources().getDisplayMetrics().density;
		// The label's left margin is 40 dp. After updateLayout the bullet's width is 30 dp minus 3
		// dp, each part rounded separately before subtracting.
		assertEquals(Math.round(40 * density), ((ViewGroup.MarginLayoutParams) item.textLabel.getLayoutParams()).leftMargin);
		item.updateLayout();
		assertEquals(Math.round(30 * density) - Math.round(3 * density), item.bulletLabel.getLayoutParams().width);
	}

	@Test
	public void scheduleDelayMovesTheCalendarsFirstDayAndResetClearsTheDate() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ScheduleDate");
		TdFormField picker = (TdFormField) activity.navigator.controller.fieldViews.get("request_date");
		DatePickerField date = (DatePickerField) picker.getFormContainer();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// 9,000,000 ms is 150 minutes. The expected day is today's date unless less than two and a
		// half hours remain before local midnight, in which case it is tomorrow's.
		String later = day.format(new Date(System.currentTimeMillis() + 9_000_000L));
		date.performClick();
		assertEquals(later, day.format(date.getPicker().getSelectedDate()));
		// A text set through setTextValue comes back unchanged as the field value. resetDatePicker
		// then empties the text and drops the picker's calendar.
		picker.setTextValue("05/01/2024");
		assertEquals("05/01/2024", picker.getFieldValue());
		picker.resetDatePicker();
		assertEquals("", picker.getText());
		assertNull(date.getCalendar());
	}
}
