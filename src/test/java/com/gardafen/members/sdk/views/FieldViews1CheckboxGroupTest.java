/*
 * Robolectric tests for the checkbox group on the "FieldViews1" screen (opened through
 * FieldViews1Test.open) and for one option row built with CheckboxOptionView.Factory. They cover
 * the group's map value and its at-least-one rule, an agreement row that opens its link instead of
 * checking, and listener dispatch on a tap.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

/**
 * The checkbox group field and its option rows, served on the screen "FieldViews1".
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViews1CheckboxGroupTest {

	@Test
	public void groupSendsEachOptionAndNeedsOneChecked() {
		CheckboxGroupView group = (CheckboxGroupView) FieldViews1Test.open(App.start()).fieldViews.get("symptoms");
		// Copying into a TreeMap sorts by key, so the printed form does not depend on the group's
		// own map order. Each option name maps to Y or N.
		assertEquals("{a=Y, b=N}", new java.util.TreeMap<>((java.util.Map<?, ?>) group.getFieldValue()).toString());
		assertTrue(group.isValid());
		// Unchecking the only checked option makes the group invalid, and the error message uses
		// the field title.
		group.optionViews.get("a").setChecked(false);
		assertFalse(group.isValid());
		assertEquals("Symptoms must have at least one selected item.", group.getFieldErrorMessage());
	}

	@Test
	public void checkingAReadRequiredAgreementOpensItOnce() throws Exception {
		screens.ScreenController screen = FieldViews1Test.open(App.start());
		// org.json accepts single-quoted strings, which keeps this inline JSON readable. The field
		// carries the agreement and read-required params plus an openUrl action.
		com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField(new org.json.JSONObject("{'name': 'terms', "
				+ "'params': ['TDFieldOptionIsAgreement', 'TDFieldOptionReadRequired'], 'action': {'type': 'openUrl', 'value': 'https://t'}, "
				+ "'options': [{'name': 't', 'text': 'Terms and Privacy', 'links': [{'string': 'Terms', 'url': 'https://t'}, {'string': 'Privacy', 'url': 'https://p'}]}]}"), null);
		CheckboxOptionView terms = CheckboxOptionView.Factory.create((CheckboxGroupView) screen.fieldViews.get("symptoms"), screen.activity, screen, field.options.get(0), CheckboxOptionView.Mode.MODE_CHECKBOX);
		// Ticking the box does not leave the row checked; it starts an activity for the action's
		// URL instead. A second getNextStartedActivity returning null shows exactly one was
		// started.
		App.views(terms, android.widget.CompoundButton.class).get(0).setChecked(true);
		assertFalse(terms.isChecked());
		assertEquals("https://t", org.robolectric.Shadows.shadowOf(screen.activity).getNextStartedActivity().getDataString());
		assertEquals(null, org.robolectric.Shadows.shadowOf(screen.activity).getNextStartedActivity());
	}

	@Test
	public void tappingAnOptionTogglesItAndTellsItsListeners() {
		CheckboxGroupView group = (CheckboxGroupView) FieldViews1Test.open(App.start()).fieldViews.get("symptoms");
		CheckboxOptionView fever = group.optionViews.get("b");
		int[] calls = {0};
		android.widget.CompoundButton.OnCheckedChangeListener listener = (b, checked) -> calls[0]++;
		// The same listener is added twice but runs once per toggle, so a duplicate registration
		// is ignored.
		fever.addCheckedChangeListener(listener);
		fever.addCheckedChangeListener(listener);
		fever.performClick();
		assertTrue(fever.isChecked());
		assertEquals(1, calls[0]);
	}
}
