/*
 * Drives the swipe pager and the toggle switch under Robolectric with synthetic touches, clicks,
 * attribute sets and draws. It checks the page-switch callbacks, the checked state and what lands
 * on a shadow canvas. Each test builds its own view from a freshly started activity. The pager
 * must be measured and laid out before any touch, since page offsets come from its width. The main
 * looper is idled after each gesture so that timed page changes and auto-scroll get a chance to
 * run before the listener's list is read.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import screens.ScreenController;
import testing.App;

/**
 * The pager's swipe and the toggle switch's taps and drags.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeAndToggleTest {
	/**
	 * Builds a single-pointer event at the current uptime with y fixed at 10, so only x varies.
	 * Down time equals event time, so a DOWN and a MOVE built one after the other look like a
	 * gesture with almost no elapsed time.
	 */
	private static MotionEvent touch(int action, float x) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, 10, 0);
	}

	@Test
	public void aFastLeftSwipeTurnsToTheNextPage() {
		ScreenController screen = FieldViews2Test.open(App.start());
		SwipePagerView pager = (SwipePagerView) ((ViewGroup) screen.fieldViews.get("tips")).getChildAt(0);
		List<Integer> switched = new ArrayList<>();
		pager.setPageSwitchedListener(switched::add);
		// The width is forced to exactly 1080 while the height is left unspecified for the pager
		// to choose; the layout below then uses that measured height.
		pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		pager.layout(0, 0, 1080, pager.getMeasuredHeight());
		// Before any swipe, the second page sits one full width to the right, off screen.
		assertEquals(1080f, pager.getChildAt(1).getTranslationX(), 0f);
		// A 100 px leftward move between DOWN and UP, with almost no elapsed time, must turn to
		// page index 1.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 800));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 700));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 700));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, (int) switched.get(switched.size() - 1));
		int heard = switched.size();
		// A DOWN and UP at the same x travel nowhere, so the listener must hear nothing new and
		// its count stays as it was.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(heard, switched.size());
	}

	@Test
	public void autoScrollGoesOnAfterATakenOverTouchAndOnlyWhileInAWindow() {
		MainActivity activity = App.start();
		List<View> pages = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			pages.add(new android.widget.TextView(activity));
		}
		// Three blank pages are supplied through the lambda, and the pager is attached to a window
		// root before any touch.
		SwipePagerView pager = new SwipePagerView(activity, false, true, () -> pages);
		android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
		activity.setContentView(root);
		root.addView(pager);
		List<Integer> switched = new ArrayList<>();
		pager.setPageSwitchedListener(switched::add);
		pager.layout(0, 0, 1080, 100);
		// A DOWN ended by CANCEL is a touch taken over elsewhere; auto-scroll must still resume,
		// so 6 s of looper time reaches page 1.
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 500));
		pager.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 500));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(1, (int) switched.get(switched.size() - 1));
		// While detached from the window the pager must not advance: 12 s of idle time leaves the
		// last reported page at 1.
		root.removeView(pager);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
		assertEquals(1, (int) switched.get(switched.size() - 1));
		// After reattaching, auto-scroll resumes from page 1, and the next tick reports page 2.
		root.addView(pager);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
		assertEquals(2, (int) switched.get(switched.size() - 1));
	}

	@Test
	public void toggleSwitchFlipsOnTapAndIgnoresTheSameValue() {
		ToggleSwitch toggle = new ToggleSwitch(App.start(), null, 0);
		List<Boolean> heard = new ArrayList<>();
		toggle.setOnCheckedChangeListener((view, checked) -> heard.add(checked));
		assertFalse(toggle.isChecked());
		// The second call repeats the current value and must not fire the listener, so only one
		// change is heard.
		toggle.setChecked(true);
		toggle.setChecked(true);
		assertEquals(1, heard.size());
		// A click flips the state back to false and fires a second callback.
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertEquals(2, heard.size());
	}

	@Test
	public void aSwitchInflatedCheckedAndDisabledShowsAndReadsSo() {
		// The checked and enabled attributes are passed as true and false, so the constructor must
		// read both while building the switch.
		android.util.AttributeSet attrs = org.robolectric.Robolectric.buildAttributeSet()
				.addAttribute(form.R.attr.checked, "true").addAttribute(form.R.attr.enabled, "false").build();
		MainActivity activity = App.start();
		// The flag is raised only around the constructor and restored in finally, so it is false
		// again even if construction throws.
		GardafenSdk.isAnalyticsReady = true;
		ToggleSwitch toggle;
		try {
			toggle = new ToggleSwitch(activity, attrs, 0);
		} finally {
			GardafenSdk.isAnalyticsReady = false;
		}
		assertEquals("checked", toggle.getTag());
		// Idling 300 ms first lets any state animation finish, so the first round rect is drawn in
		// its final colour.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Canvas canvas = new Canvas();
		toggle.draw(canvas);
		assertEquals(0x6646944B, shadowOf(canvas).getDrawnRoundRect(0).paint.getColor());
	}

	@Test
	public void aResizedSwitchDrawsOneCheck() {
		ToggleSwitch toggle = new ToggleSwitch(App.start(), null, 0);
		// Laying out twice, at a height of 32 and then 40, checks that a resize leaves a single
		// check mark centred at the latest height: 40 / 2 = 20.
		for (int height : new int[]{32, 40}) {
			toggle.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			toggle.layout(0, 0, 60, height);
		}
		Canvas canvas = new Canvas();
		toggle.draw(canvas);
		android.graphics.RectF check = new android.graphics.RectF();
		shadowOf(canvas).getDrawnPath(0).computeBounds(check, true);
		assertEquals(20f, check.centerY(), 0.01f);
	}
}
