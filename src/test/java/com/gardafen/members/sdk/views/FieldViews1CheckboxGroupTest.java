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
		CheckboxFieldView2 group = (CheckboxFieldView2) FieldViews1Test.open(App.start()).fieldViews.get("symptoms");
		assertEquals("{a=Y, b=N}", new java.util.TreeMap<>((java.util.Map<?, ?>) group.getFieldValue()).toString());
		assertTrue(group.isValid());
		group.optionViews.get("a").setChecked(false);
		assertFalse(group.isValid());
		assertEquals("Symptoms must have at least one selected item.", group.getFieldErrorMessage());
	}

	@Test
	public void tappingAnOptionTogglesItAndTellsItsListeners() {
		CheckboxFieldView2 group = (CheckboxFieldView2) FieldViews1Test.open(App.start()).fieldViews.get("symptoms");
		CheckboxOptionView fever = group.optionViews.get("b");
		int[] calls = {0};
		android.widget.CompoundButton.OnCheckedChangeListener listener = (b, checked) -> calls[0]++;
		fever.addCheckedChangeListener(listener);
		fever.addCheckedChangeListener(listener);
		fever.performClick();
		assertTrue(fever.isChecked());
		assertEquals(1, calls[0]);
	}
}
