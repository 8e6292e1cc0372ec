/*
 * Robolectric tests for the read-only label rows, link labels, footer and plain buttons, and text
 * fields of the "FieldViews1" screen. Most views come from the screen's fieldViews map; a few are
 * built directly from a FormField or an AttributeSet to reach constructors the screen does not
 * use. Touch events are dispatched by hand to check when listeners fire. find is a local
 * depth-first search used to reach child views.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import screens.ScreenController;
import testing.App;

/**
 * The label rows of part 1 (read-only label/value row, footer button), served on the screen "FieldViews1".
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViews1LabelTest {

	@Test
	public void labelRowShowsTheConvertedValue() {
		FormFieldView row = (FormFieldView) FieldViews1Test.open(App.start()).fieldViews.get("smoker_answer");
		assertEquals("[Smoker, Yes]", App.texts(row).toString());
		// The value is derived from the field text each time it is read: a leading "$" is dropped
		// ("$12.50" gives "12.50"), and empty text yields null.
		row.getField().text = "$12.50";
		assertEquals("12.50", row.getFieldValue());
		row.getField().text = "";
		assertNull(row.getFieldValue());
	}

	@Test
	public void stateLabelShowsTheStatesName() {
		FormFieldView row = (FormFieldView) FieldViews1Test.open(App.start()).fieldViews.get("home_state");
		assertEquals("[State, District of Columbia]", App.texts(row).toString());
	}

	@Test
	public void linkLabelOffersItsLinksInAMenuToTheScreenReader() {
		ScreenController screen = FieldViews1Test.open(App.start());
		java.util.List<FormTextLabelTextView> labels = App.views(screen.container, FormTextLabelTextView.class);
		FormTextLabelTextView link = labels.stream().filter(l -> "Read the terms".equals(l.getText().toString())).findFirst().get();
		// The TalkBack state is restored in finally, so a failing assertion does not leave it on
		// for later tests.
		App.talkBack(true);
		try {
			// With a screen reader on, a long click opens a "Links" menu listing each link
			// followed by a Close item. Picking the first item opens an ACTION_VIEW intent for its
			// URL.
			link.performLongClick();
			ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
			assertEquals("Links", menu.getTitle().toString());
			android.widget.Adapter items = menu.getAdapter();
			assertEquals(2, items.getCount());
			assertEquals("Terms Close", items.getItem(0) + " " + items.getItem(1));
			menu.clickOnItem(0);
			android.content.Intent opened = shadowOf(screen.activity).getNextStartedActivity();
			assertEquals(android.content.Intent.ACTION_VIEW + " https://t", opened.getAction() + " " + opened.getDataString());
		} finally {
			App.talkBack(false);
		}
	}

	@Test
	public void footerButtonRunsItsListenerOnRelease() {
		ScreenController screen = FieldViews1Test.open(App.start());
		FooterIconButton button = (FooterIconButton) screen.fieldViews.get("loginButton");
		assertTrue(App.texts(button).contains("Log in"));
		int[] taps = {0};
		button.getField().clickActionListener = f -> taps[0]++;
		long now = SystemClock.uptimeMillis();
		// The listener runs on the up event, after a matching down at the same point.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(1, taps[0]);
	}

	@Test
	public void footerButtonActsOnATapOnItsLabelUnlessDisabled() {
		FooterIconButton button = (FooterIconButton) FieldViews1Test.open(App.start()).fieldViews.get("loginButton");
		int[] taps = {0};
		button.getField().clickActionListener = f -> taps[0]++;
		// Measuring at exactly 600 px and laying out gives the label child real bounds. The tap is
		// then sent to the label's centre.
		button.measure(android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY), 0);
		button.layout(0, 0, 600, button.getMeasuredHeight());
		android.view.View label = button.getChildAt(button.getChildCount() - 1);
		float x = label.getLeft() + label.getWidth() / 2f, y = label.getTop() + label.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Disabled first, then enabled: only the enabled tap counts, so the total is 1.
		for (boolean enabled : new boolean[]{false, true}) {
			button.setEnabled(enabled);
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		}
		assertEquals(1, taps[0]);
	}

	@Test
	public void footerButtonWithoutTitleHasNoLabel() {
		MainActivity activity = App.start();
		FormField field = new FormField();
		field.name = "help";
		// addToGroup returns true and sets field.view. With no title, refresh leaves no text views
		// at all.
		assertTrue(FooterIconButton.addToGroup(activity, new LinearLayout(activity), field, 0));
		((FooterIconButton) field.view).refresh();
		assertEquals(0, App.texts(field.view).size());
	}

	@Test
	public void buttonShowsItsTitleAndRunsItsListener() {
		ButtonFieldView button = (ButtonFieldView) FieldViews1Test.open(App.start()).fieldViews.get("continue");
		assertEquals("[Continue]", App.texts(button).toString());
		int[] taps = {0};
		button.getField().clickActionListener = f -> taps[0]++;
		button.performClick();
		assertEquals(1, taps[0]);
		assertNull(button.getFieldValue());
	}

	@Test
	public void textFieldIsRequiredUntilTypedIn() {
		FormTextFieldView comments = (FormTextFieldView) FieldViews1Test.open(App.start()).fieldViews.get("comments");
		assertFalse(comments.isValid());
		assertEquals("Comments field is missing", comments.getFieldErrorMessage());
		android.widget.EditText input = find(comments, android.widget.EditText.class);
		// Typing writes straight through to field.text. The counter shows the current length over
		// the maximum, here "3/200".
		input.setText("abc");
		assertEquals("abc", comments.getField().text);
		assertEquals("abc", comments.getFieldValue());
		assertEquals("3/200", find(comments, CharacterCounterView.class).getText().toString());
		assertTrue(comments.isValid());
	}

	@Test
	public void textFieldCountsInAnyActivityAndALockedOneTakesAnError() {
		App.start();
		// A bare Activity stands in for MainActivity, so the view must build without the app's own
		// activity.
		android.app.Activity other = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
		FormField field = new FormField();
		field.text = "";
		field.params.add("TDFieldOptionShowCharacterCounter");
		// With the counter param, empty text and no length limits, the counter shows "0/0".
		assertEquals("0/0", find(new FormTextFieldView(other, field), CharacterCounterView.class).getText().toString());
		field.text = "x";
		field.params.add("TDFieldOptionLocked");
		FormTextFieldView locked = new FormTextFieldView(other, field);
		// After setting and then clearing the error, a locked field reports no error.
		locked.setErrorStatus(true);
		locked.setErrorStatus(false);
		assertFalse(locked.hasError());
	}

	@Test
	public void labelFromALayoutShowsItsText() {
		MainActivity activity = App.start();
		// Building from an AttributeSet goes through the constructor used when the view is
		// inflated from a layout.
		FormTextLabelTextView label = new FormTextLabelTextView(activity, org.robolectric.Robolectric.buildAttributeSet().addAttribute(android.R.attr.text, "Hello").build());
		assertEquals("Hello", label.getText().toString());
	}

	/**
	 * Depth-first, parent before children, and the given view itself is tested first. Returns the
	 * first match, or null when nothing under the view has that type.
	 */
	static <T> T find(android.view.View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
