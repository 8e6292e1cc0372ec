/*
 * Robolectric tests for the family-history checkbox on the "FieldViews1" screen and for
 * DropDownView, the selector used in its rows. The history view turns its rows into one joined
 * "conditions" string and rebuilds them when toggled. A drop-down opens a popup list and reports
 * open and close events to its listener. A Locked param read at click time keeps it shut.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import testing.App;

/**
 * The family-history checkbox and the drop-down selector of its rows (served screen "FieldViews1").
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViews1FamilyTest {

	@Test
	public void familyHistoryShowsARowPerAnswerAndRebuildsIt() {
		FamilyHistoryFieldView history = (FamilyHistoryFieldView) FieldViews1Test.open(App.start()).fieldViews.get("condition_ids");
		// The served field starts selected with empty text. Rows are joined with "|", and each row
		// is written as condition "/" relationship, so a row with no condition gives "/Father".
		assertTrue(history.icon.isSelected());
		assertEquals("", history.getField().text);
		assertEquals("asthma/Mother|/Father", history.getFieldValue().get("conditions"));
		assertEquals("Conditions field is missing", history.getFieldErrorMessage());
		// Every action button is checked: "Remove" buttons must have the red text colour and the
		// close icon, all others the green colour and the add icon. The button text prefixes each
		// message to show which one failed.
		for (widgets.ActionButton button : App.views(history, widgets.ActionButton.class)) {
			assertEquals(button.textView.getText() + " colour", "Remove".contentEquals(button.textView.getText()) ? 0xFFC62828 : 0xFF2E7D32, button.textView.getCurrentTextColor());
			assertEquals(button.textView.getText() + " icon", "Remove".contentEquals(button.textView.getText()) ? "icn_close_white" : "icn_add_white",
					button.getResources().getResourceEntryName(org.robolectric.Shadows.shadowOf(button.imageView.getDrawable()).getCreatedFromResId()));
		}
		// Deselecting the checkbox clears the joined conditions to an empty string.
		history.icon.performClick();
		assertFalse(history.icon.isSelected());
		assertEquals("", history.getFieldValue().get("conditions"));
	}

	@Test
	public void oneTapOnARelationshipShowsItsListAndAPickClosesIt() {
		FamilyHistoryFieldView history = (FamilyHistoryFieldView) FieldViews1Test.open(App.start()).fieldViews.get("condition_ids");
		DropDownView relationship = App.views(history, DropDownView.class).get(0);
		assertEquals("Mother", relationship.getText().toString());
		// A single tap opens the popup. Clicking item 1 picks "Father", then both the popup and
		// the drop-down's open flag close.
		App.tap(relationship);
		android.widget.PopupWindow list = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(list.isShowing() && relationship.isOpen());
		android.widget.ListView items = (android.widget.ListView) list.getContentView();
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
		assertEquals("Father", relationship.getText().toString());
		assertFalse(list.isShowing() || relationship.isOpen());
	}

	@Test
	public void dropDownSelectsAndOpensUnlessLocked() {
		MainActivity activity = App.start();
		FormField field = new FormField();
		field.title = "Relationship";
		// The list starts with an empty entry. setSelection(5) is outside the three items and is
		// ignored, so the selection stays at index 1 ("A").
		DropDownView dropDown = new DropDownView(activity, field, Arrays.asList("", "A", "B"));
		dropDown.setSelection(1);
		dropDown.setSelection(5);
		assertEquals("A", dropDown.getText().toString());
		assertEquals(1, dropDown.getSelectedItemPosition());
		int[] events = {0, 0};
		dropDown.setSpinnerEventsListener(new DropDownView.SpinnerEventsListener() {
			@Override
			public void onOpened() {
				events[0]++;
			}

			@Override
			public void onClosed() {
				events[1]++;
			}
		});
		// performClick opens the list and fires onOpened. markClosed fires onClosed, so each
		// counter reads 1.
		dropDown.performClick();
		assertTrue(dropDown.isOpen());
		dropDown.markClosed();
		assertFalse(dropDown.isOpen());
		assertEquals("[1, 1]", Arrays.toString(events));
		// An Enter key press and release opens the list again, raising the open count to 2.
		dropDown.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		dropDown.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		assertEquals(2, events[0]);
		dropDown.markClosed();
		// The Locked param is added after construction and still takes effect: performClick
		// returns false and the list stays closed.
		field.params.add("TDFieldOptionLocked");
		assertFalse(dropDown.performClick());
		assertFalse(dropDown.isOpen());
	}
}
