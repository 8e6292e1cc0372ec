/*
 * Exercises the text field that the served "FieldViews2" screen builds. Each test opens the screen
 * through FieldViews2Test.open and picks a field from the controller's fieldViews map by its key.
 * Value setting, property handling, validation, status display and drop-down selection are then
 * checked through the field's public methods. Validation depends on both the field's params list
 * and its enabled state. The status tests expect the error view and the form container to change
 * together.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import events.FieldProperty;
import screens.ScreenController;
import testing.App;

/**
 * The text input field of the served screen "FieldViews2": building, value, checks and status.
 */
@RunWith(RobolectricTestRunner.class)
public class TdFormFieldTest {
	@Test
	public void textFieldShowsItsTitleTakesStringsAndClearsOnRequest() {
		ScreenController screen = FieldViews2Test.open(App.start());
		TdFormField email = (TdFormField) screen.fieldViews.get("email");
		// The email field must be the first responder as soon as the screen opens.
		assertSame(email, screen.getFirstResponder());
		assertEquals("Email", email.getTitle());
		assertSame(email.getFormContainer(), email.getChildAt(1));
		assertEquals(View.GONE, email.getErrorView().getVisibility());
		email.setFieldValue("a@b.c");
		email.setFieldValue(5);
		assertEquals("a@b.c", email.getFieldValue());
		assertTrue(email.handleProperty(new FieldProperty(FieldProperty.PropertyType.CLEAR_INPUT, null, null)));
		assertEquals("", email.getText());
		// A TEXT property is reported as not handled, while CLEAR_INPUT above is handled and
		// empties the text.
		assertFalse(email.handleProperty(new FieldProperty(FieldProperty.PropertyType.TEXT, "x", null)));
	}

	@Test
	public void everyCheckThatTheParamsTurnOnMustPass() {
		ScreenController screen = FieldViews2Test.open(App.start());
		TdFormField email = (TdFormField) screen.fieldViews.get("email");
		// The empty field fails the required check first, so its message says the field is missing
		// rather than invalid.
		assertFalse(email.isValid());
		assertEquals("Email field is missing", email.getFieldErrorMessage());
		// A disabled field counts as valid whatever its text.
		email.setEnabled(false);
		assertTrue(email.isValid());
		email.setEnabled(true);
		email.setText("not-an-email");
		assertFalse(email.isValid());
		assertEquals("Email field is invalid", email.getFieldErrorMessage());
		email.setText("a@b.c");
		assertTrue(email.isValid());
		// a phone check after a failed email check keeps the failure
		email.getField().params.add("TDFieldOptionPhoneNumber");
		email.setText("5551234567");
		// The phone option is appended to the same params list; this text fails the email check,
		// so the field stays invalid.
		assertFalse(email.isValid());
		// With the bypass set, even empty text passes.
		email.setBypassIsValid(true);
		email.setText("");
		assertTrue(email.isValid());
	}

	@Test
	public void statusShowsTheMessageUnderTheBox() {
		MainActivity activity = App.start();
		TdFormField email = (TdFormField) FieldViews2Test.open(activity).fieldViews.get("email");
		// setErrorStatus(true) alone keeps the error view hidden; only a FormStatus carrying a
		// message shows text under the box.
		email.setErrorStatus(true);
		assertEquals(View.GONE, email.getErrorView().getVisibility());
		email.setFormStatus(new TdFormField.FormStatus.Error("Required"));
		assertEquals(View.VISIBLE, email.getErrorView().getVisibility());
		assertEquals("Required", email.getErrorView().getText().toString());
		assertTrue(email.hasError());
		assertEquals(FormContainer.Status.ERROR, email.getFormContainer().getStatus());
		// Idle hides the message again.
		email.setFormStatus(TdFormField.FormStatus.Idle.INSTANCE);
		assertEquals(View.GONE, email.getErrorView().getVisibility());
		email.focusField();
		assertTrue(email.hasFocus());
		// A warning reuses the same error view for its text but puts the container in WARNING.
		email.setFormStatus(new TdFormField.FormStatus.Warning("Check"));
		assertEquals(FormContainer.Status.WARNING, email.getFormContainer().getStatus());
		assertEquals("Check", email.getErrorView().getText().toString());
	}

	@Test
	public void aFieldWithOptionsIsADropDownThatOneTapOpens() {
		ScreenController screen = FieldViews2Test.open(App.start());
		TdFormField relation = (TdFormField) screen.fieldViews.get("relation");
		// A single tap opens both the drop-down and its popup window.
		App.tap(relation.getDropDown());
		assertTrue(((DropDownView) relation.getDropDown()).isOpen()
				&& org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals(null, relation.getFieldValue());
		int[] chosen = {-1};
		relation.setDropDownSelectedListener(index -> chosen[0] = index);
		// "f" is the option's value: the shown text is its label "Father", and the listener gets
		// the option's index, 1.
		relation.setFieldValue("f");
		assertEquals("f", relation.getFieldValue());
		assertEquals("Father", relation.getText());
		assertEquals(1, chosen[0]);
		relation.handleProperty(new FieldProperty(FieldProperty.PropertyType.CLEAR_INPUT, null, null));
		// Clearing the input selects the "m" option rather than leaving the value null.
		assertEquals("m", relation.getFieldValue());
	}
}
