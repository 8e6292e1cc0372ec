/*
 * Runs the form validator on screens loaded in a started activity. It covers single-field rules
 * for titled fields and cross-field rules that compare the password with the username and its
 * confirmation. It also checks that the card's expiry year stays within a window around the
 * current year. Each error is reported both as a FormErrorModel and as text shown on its field,
 * and validateForm is false exactly while errors remain.
 */
package provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.FormErrorModel;
import com.gardafen.members.sdk.views.TdFormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import screens.ScreenController;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {
	private ScreenController form;

	/**
	 * Sets a named field's text and returns the field, so the test can later read the error text
	 * shown on it.
	 */
	private TdFormField view(String name, String text) {
		TdFormField view = (TdFormField) form.fieldViews.get(name);
		view.setTextValue(text);
		return view;
	}

	private List<String> errorFields() {
		// Builds a fresh validator per call, so each check sees the fields' current values; names
		// come back in the validator's order.
		return new FormValidator(form).getFormErrors().stream().map(e -> e.getField().name).collect(Collectors.toList());
	}

	@Test
	public void titledFieldsAreCheckedByTheirOwnRules() {
		form = App.show(App.start(), "FieldViews1");
		com.gardafen.members.sdk.views.CheckboxGroupView symptoms = (com.gardafen.members.sdk.views.CheckboxGroupView) form.fieldViews.get("symptoms");
		symptoms.optionViews.get("a").setChecked(false);
		List<String> titles = new FormValidator(form).getFormErrors().stream().map(FormErrorModel::getTitle).collect(Collectors.toList());
		assertTrue(titles.toString(), titles.containsAll(List.of("Comments", "Symptoms")));
		assertTrue(App.texts(symptoms).contains("Symptoms must have at least one selected item."));
		assertFalse(form.validateForm());
	}

	@Test
	public void crossFieldChecksFlagTheCardYearAndThePasswords() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "AccountForm");
		form = activity.navigator.controller;
		int year = Calendar.getInstance().get(Calendar.YEAR);
		view("username", "sam");
		TdFormField password = view("password", "xsamx");
		TdFormField confirmation = view("password_confirmation", "other");
		TdFormField expiry = view("billing.exp_year", String.valueOf(year - 1));

		// Last year counts as expired, and the password fails because it contains the username
		// "sam".
		assertEquals(List.of("password", "password_confirmation", "billing.exp_year"), errorFields());
		assertTrue(App.texts(password).contains("Password cannot contain the word your username"));
		assertTrue(App.texts(confirmation).contains("Password Confirmation does not match Password."));
		assertTrue(App.texts(expiry).contains("Your credit card is expired."));
		assertFalse(form.validateForm());

		// Eleven years ahead is rejected while ten years ahead passes below, so the window ends at
		// the current year plus ten.
		view("billing.exp_year", String.valueOf(year + 11));
		assertTrue(errorFields().contains("billing.exp_year"));
		assertTrue(App.texts(expiry).contains("Expiration year is invalid."));

		view("password", "secret");
		view("password_confirmation", "secret");
		view("billing.exp_year", String.valueOf(year + 10));
		assertEquals(List.of(), errorFields());
		assertTrue(form.validateForm());
	}
}
