/*
 * Each test starts the app, opens the served "FieldViews2" screen through open, and looks up a
 * field's view by field name in the controller's fieldViews map. It then checks that view's
 * layout, value and response to taps. Some tests build a view directly from a bare FormField and a
 * fresh root instead, to reach cases the served screen does not contain. When a result arrives
 * through navigation, a posted layout change or the test server, the test polls for it with
 * App.waitFor instead of asserting at once.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screens.ScreenController;
import testing.App;

/**
 * The field views of part 2, each reached from the served screen "FieldViews2".
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViews2Test {

	/** Starts the app and shows the screen that holds each field type. */
	static ScreenController open(MainActivity activity) {
		// Returns the controller of the shown screen, whose fieldViews map is keyed by field name
		// and whose container holds the rows.
		return App.show(activity, "FieldViews2");
	}

	@Test
	public void placeholderRowIsAnEmptyView() {
		ScreenController screen = open(App.start());
		View row = screen.fieldViews.get("spacer");
		assertTrue(row instanceof PlaceholderView);
		// The placeholder's parent is the screen container itself, so the view is added directly
		// and not wrapped in another layout.
		assertSame(screen.container, row.getParent());
	}

	@Test
	public void mapFieldNeedsPlayServicesAndKeepsItsText() {
		MainActivity activity = App.start();
		// At this point, before the Play services package is installed on the shadow package
		// manager, create returns false for a bare field.
		assertFalse(TextFieldView.Companion.create(activity, new android.widget.LinearLayout(activity), new FormField(), 0));
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// Installing a PackageInfo under the Play services package name makes it visible to the
		// activity's package manager, so the screen opened next can build the map field.
		shadowOf(activity.getPackageManager()).installPackage(gms);
		TextFieldView map = (TextFieldView) open(activity).fieldViews.get("pharmacyMap");
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().height);
		assertEquals("abc", map.getFieldValue());
		// Emptying the field's text makes getFieldValue return null, so a blank map field reads as
		// unset and not as an empty string.
		map.getField().text = "";
		assertNull(map.getFieldValue());
		// The one-slot array lets the lambda store the map, because a lambda can only capture
		// effectively final locals.
		GoogleMap[] got = new GoogleMap[1];
		map.getMapAsync(m -> got[0] = m);
		// The map callback is registered first and fires only after onCreate, so the order of
		// these two calls matters.
		map.onCreate(null);
		assertTrue(got[0] != null);
	}

	@Test
	public void webFieldRunsTheCaughtMessagesActionAndResizes() throws Exception {
		MainActivity activity = App.start();
		WebFieldView web = (WebFieldView) open(activity).fieldViews.get("page");
		assertEquals("https://example.invalid/p", shadowOf(web).getLastLoadedUrl());
		// The hit test now points at a link on a different host from the loaded page;
		// onCreateWindow returns false and no activity is started.
		shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.invalid/x"));
		assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// A link on the page's own host is handed to a new activity whose data string is that
		// link.
		shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.invalid/pay"));
		assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null));
		assertEquals("https://example.invalid/pay", shadowOf(activity).getNextStartedActivity().getDataString());
		// The page's JavaScript bridge is registered under the name "Android" and is reached here
		// only through reflection.
		Object bridge = shadowOf(web).getJavascriptInterface("Android");
		java.lang.reflect.Method resize = bridge.getClass().getMethod("resize", float.class);
		// setAccessible lets the test invoke the method even when the bridge class itself is not
		// public.
		resize.setAccessible(true);
		resize.invoke(bridge, 50f);
		// The resize value is treated as density-independent pixels: with a density of 2,
		// resize(50) gives a height of round(50 * 2) = 100. The height is polled because the
		// change lands asynchronously.
		App.waitFor(() -> web.getLayoutParams().height == Math.round(50 * activity.getResources().getDisplayMetrics().density));
		java.lang.reflect.Method receive = bridge.getClass().getMethod("receiveMessage", String.class);
		receive.setAccessible(true);
		// A message whose action is not "close" leaves the current screen in place, as the next
		// line checks.
		receive.invoke(bridge, "{\"action\":\"other\",\"data\":{}}");
		assertEquals("FieldViews2", activity.navigator.controller.formScreen.name);
		// The "close" action, sent with a non-empty data object, navigates back to "Welcome",
		// which happens asynchronously.
		receive.invoke(bridge, "{\"action\":\"close\",\"data\":{\"k\":1}}");
		App.waitFor(() -> "Welcome".equals(activity.navigator.controller.formScreen.name));
	}

	@Test
	public void photoTakerHasAButtonAndOneActiveFrame() {
		PhotoTakerView taker = (PhotoTakerView) open(App.start()).fieldViews.get("photo");
		// The photo taker holds an action button at index 0 and a single frame at index 1.
		assertEquals(2, taker.getChildCount());
		assertTrue(taker.getChildAt(0) instanceof widgets.ActionButton);
		assertSame(taker.getChildAt(1), taker.getActivePhotoTakerItem());
		// Clearing the active item and then clicking the frame shows that a click makes the
		// clicked frame active again.
		taker.setActivePhotoTakerItem(null);
		taker.getChildAt(1).performClick();
		assertSame(taker.getChildAt(1), taker.getActivePhotoTakerItem());
	}

	@Test
	public void sliderMapsOptionValuesOntoItsRange() {
		SliderField slider = (SliderField) open(App.start()).fieldViews.get("pain");
		assertTrue(slider.getChildAt(0) instanceof widgets.ActionButton);
		// Until an option is chosen, the slider has no value, fails validation and reports the
		// missing-field message built from its title.
		assertNull(slider.getFieldValue());
		assertFalse(slider.isValid());
		assertEquals("Pain field is missing", slider.getFieldErrorMessage());
		// A non-string value and a string that matches no option both leave the value null.
		slider.setFieldValue(3);
		slider.setFieldValue("zzz");
		assertNull(slider.getFieldValue());
		// Option "c" moves the seek bar to 50 and gives a score of 2, so both progress and score
		// follow from the chosen option.
		slider.setFieldValue("c");
		assertEquals(50, ((SeekBarView) slider.getChildAt(1)).getProgress());
		assertEquals("c", slider.getFieldValue());
		assertEquals(2, slider.getFieldScore());
		assertTrue(slider.isValid());
	}

	@Test
	public void pagerShowsADotPerPage() {
		ViewGroup box = (ViewGroup) open(App.start()).fieldViews.get("tips");
		PageDotsView dots = (PageDotsView) box.getChildAt(1);
		// measure(0, 0) passes UNSPECIFIED in both directions, so the width comes only from the
		// dots themselves.
		dots.measure(0, 0);
		int size = dots.getResources().getDimensionPixelSize(form.Dimens.pageDotSize);
		int spacing = dots.getResources().getDimensionPixelSize(form.Dimens.pageDotSpacing);
		// Three pages need three dots and two gaps between them; with a dot size of 8 and spacing
		// of 4 that is 3 * 8 + 2 * 4 = 32 pixels.
		assertEquals(3 * size + 2 * spacing, dots.getMeasuredWidth());
		// values holds one entry per dot: the first page's dot is fully active (1) and the third
		// is inactive (0).
		assertEquals(1f, dots.values[0], 0f);
		assertEquals(0f, dots.values[2], 0f);
		assertTrue(box.getChildAt(0) instanceof SwipePagerView);
	}

	@Test
	public void pageDotsDrawBeforeTheirCountAndMeasureAgainForANewOne() {
		MainActivity activity = App.start();
		PageDotsView dots = new PageDotsView(activity);
		// Drawing before any page count is set must not fail, which covers a view drawn before its
		// data arrives.
		dots.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(50, 50, android.graphics.Bitmap.Config.ARGB_8888)));
		dots.measure(0, 0);
		dots.layout(0, 0, dots.getMeasuredWidth(), dots.getMeasuredHeight());
		// Changing the page count after layout requests a new layout, because the measured width
		// depends on how many dots there are.
		dots.setPagesCount(4);
		assertTrue(dots.isLayoutRequested());
	}

	@Test
	public void aPagerWithoutPagesLaysOutEmpty() {
		MainActivity activity = App.start();
		android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
		activity.setContentView(root);
		// A pager built from a bare FormField is wrapped in a container, so the pager is the first
		// child of root's first child.
		assertTrue(SwipePagerView.create(activity, root, new FormField(), 0));
		SwipePagerView pager = (SwipePagerView) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
		pager.layout(0, 0, 300, 100);
		// With no pages, layout adds no child views.
		assertEquals(0, pager.getChildCount());
	}

	@Test
	public void chatInputBoxPadsForItsButtonAndTracksTheKeyboard() {
		MainActivity activity = App.start();
		RoundedEditText box = new RoundedEditText(activity, "Type a message");
		assertEquals("Type a message", box.getHint().toString());
		assertEquals(4, box.getMaxLines());
		int v = activity.getResources().getDimensionPixelSize(form.Dimens.chatInputVerticalPadding);
		assertEquals(v, box.getPaddingTop());
		// The right padding keeps room for a button inside the box: 50 density-independent pixels,
		// for example 100 at density 2.
		assertEquals(Math.round(50 * com.gardafen.members.sdk.GardafenSdk.displayDensity), box.getPaddingRight());
		// An empty hint string yields no hint at all, not an empty one.
		assertNull(new RoundedEditText(activity, "").getHint());
		// A back key seen before the IME clears the activity's keyboardShown flag, so the activity
		// tracks the keyboard closing.
		activity.keyboardShown = true;
		box.onKeyPreIme(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertFalse(activity.keyboardShown);
	}

	@Test
	public void imageFieldSizesAndTintsItsDrawable() {
		ScreenController screen = open(App.start());
		android.widget.ImageView logo = (android.widget.ImageView) screen.fieldViews.get("logo");
		// The "logo" image fills the row with FIT_XY, has no side margin and no tint, while
		// "badge" below uses a fixed width, the image margin and a tint.
		assertEquals(android.widget.ImageView.ScaleType.FIT_XY, logo.getScaleType());
		android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) logo.getLayoutParams();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		assertEquals(0, params.leftMargin);
		assertNull(logo.getColorFilter());
		android.widget.ImageView badge = (android.widget.ImageView) screen.fieldViews.get("badge");
		assertEquals(android.widget.ImageView.ScaleType.FIT_START, badge.getScaleType());
		float density = com.gardafen.members.sdk.GardafenSdk.displayDensity;
		// The badge width is 100 density-independent pixels, for example round(100 * 1.5) = 150 at
		// density 1.5.
		assertEquals(Math.round(100 * density), badge.getLayoutParams().width);
		assertEquals(badge.getResources().getDimensionPixelSize(form.Dimens.imageMargin), ((ViewGroup.MarginLayoutParams) badge.getLayoutParams()).leftMargin);
		assertTrue(badge.getColorFilter() != null);
		assertFalse(badge.isClickable());
		// A field whose image cannot be found still gets an ImageView, just with no drawable.
		assertNull(((android.widget.ImageView) screen.fieldViews.get("missing")).getDrawable());
		form.FormFieldApi api = (form.FormFieldApi) badge;
		// handleProperty returns true for TINT_COLOR even when its value is blank, and false for
		// TEXT, which the image view does not handle.
		assertTrue(api.handleProperty(new events.FieldProperty(events.FieldProperty.PropertyType.TINT_COLOR, "  ", null)));
		assertFalse(api.handleProperty(new events.FieldProperty(events.FieldProperty.PropertyType.TEXT, "x", null)));
		FormField[] tapped = new FormField[1];
		FormField logoField = ((app.ui.FieldView) logo).getField();
		// The click listener lives on the FormField and receives that field when the view is
		// tapped.
		logoField.clickActionListener = f -> tapped[0] = f;
		logo.performClick();
		assertSame(logoField, tapped[0]);
	}

	@Test
	public void segmentedSelectorPicksOneOption() {
		ScreenController screen = open(App.start());
		SegmentedControlView selector = (SegmentedControlView) screen.fieldViews.get("viewSelector");
		// The selector starts on "list", and its field's top margin is set to the small spacing
		// dimension.
		assertEquals("list", selector.getFieldValue());
		assertEquals(selector.getResources().getDimensionPixelSize(form.Dimens.smallSpacing), selector.getField().topMargin);
		int[] changes = new int[1];
		selector.setOnSelectionChangeListener(() -> changes[0]++);
		ViewGroup segments = (ViewGroup) selector.getChildAt(0);
		// Tapping the first segment selects "map" and leaves only that segment selected.
		segments.getChildAt(0).performClick();
		assertEquals("map", selector.getFieldValue());
		assertTrue(segments.getChildAt(0).isSelected());
		assertFalse(segments.getChildAt(1).isSelected());
		// An unknown value leaves the current selection in place and triggers no change callback,
		// so the count stays at the single tap.
		selector.selectByValue("zzz");
		assertEquals("map", selector.getFieldValue());
		assertEquals(1, changes[0]);
	}

	@Test
	public void medicationRowAsksYesOrNoInADialog() {
		ScreenController screen = open(App.start());
		YesNoFieldView row = (YesNoFieldView) screen.fieldViews.get("aspirin");
		// The medication row starts at "Y", so the dialog opens with the second option already
		// checked.
		assertEquals("Y", row.getFieldValue());
		row.performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Update Medication", ((android.widget.TextView) dialog.findViewById(form.ViewIds.dialogTitle)).getText().toString());
		// The dialog message puts the name, quantity and frequency on separate lines.
		assertEquals("Aspirin\nQuantity: 10mg\nFrequency: daily", ((android.widget.TextView) dialog.findViewById(form.ViewIds.dialogMessage)).getText().toString());
		android.widget.RadioGroup options = dialog.findViewById(form.ViewIds.dialogOptions);
		android.widget.RadioButton no = (android.widget.RadioButton) options.getChildAt(0);
		assertEquals("Stopped", no.getText().toString());
		assertTrue(((android.widget.RadioButton) options.getChildAt(1)).isChecked());
		// Picking "Stopped" stores "N" and dismisses the dialog at once.
		no.performClick();
		assertEquals("N", row.getFieldValue());
		assertFalse(dialog.isShowing());
		// A second tap reuses the same dialog instance instead of building a new one.
		row.performClick();
		assertSame(dialog, org.robolectric.shadows.ShadowDialog.getLatestDialog());
	}

	@Test
	public void switchRowTogglesBetweenItsTwoOptions() {
		ScreenController screen = open(App.start());
		SwitchCellView row = (SwitchCellView) screen.fieldViews.get("reminders");
		// The row starts checked: getFieldValue reports "1" while the field's text holds "Y".
		assertTrue(row.isChecked());
		assertEquals("1", row.getFieldValue());
		assertEquals("Y", row.getField().text);
		boolean[] heard = {true};
		row.setOnCheckedChangeListener((toggle, checked) -> heard[0] = checked);
		// A tap flips the switch, notifies the listener with false, and writes "N" to the text and
		// "0" to the value.
		row.performClick();
		assertFalse(row.isChecked());
		assertFalse(heard[0]);
		assertEquals("N", row.getField().text);
		assertEquals("0", row.getFieldValue());
		// A value that is neither option leaves the switch as it was.
		row.setFieldValue("9");
		assertEquals("0", row.getFieldValue());
	}

	@Test
	public void photoPreviewTakesItsSizeFromTheAction() {
		ScreenController screen = open(App.start());
		float density = com.gardafen.members.sdk.GardafenSdk.displayDensity;
		PhotoView sized = (PhotoView) screen.fieldViews.get("photoPreview");
		// The size comes from the field's action: 120 by 80 density-independent pixels, scaled by
		// displayDensity.
		assertEquals(Math.round(120 * density), sized.getLayoutParams().width);
		assertEquals(Math.round(80 * density), sized.getLayoutParams().height);
		assertEquals(android.widget.ImageView.ScaleType.FIT_CENTER, sized.getScaleType());
		// Measured at exactly 240 by 160, the preview keeps the exact height it is given.
		sized.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
		assertEquals(160, sized.getMeasuredHeight());
		PhotoView banner = (PhotoView) screen.fieldViews.get("photoBanner");
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
		assertEquals(android.widget.ImageView.ScaleType.CENTER_CROP, banner.getScaleType());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) banner.getLayoutParams();
		// The banner's left margin is the side margin plus 4 density-independent pixels.
		assertEquals(banner.getResources().getDimensionPixelSize(form.Dimens.sideMargin) + Math.round(4 * density), margins.leftMargin);
		// With an exact width of 600 and an unspecified height, the banner measures square, so its
		// height equals its width.
		banner.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(600, banner.getMeasuredHeight());
	}

	@Test
	public void menuRowShowsItsTitleDividersAndActiveBar() {
		ScreenController screen = open(App.start());
		MenuButtonView row = (MenuButtonView) screen.fieldViews.get("settingsRow");
		// Child 0 is the active bar and child 1 the title; the bar stays invisible until
		// setActive(true).
		assertEquals(4, row.getChildCount());
		assertEquals(View.INVISIBLE, row.getChildAt(0).getVisibility());
		assertEquals("SETTINGS", ((android.widget.TextView) row.getChildAt(1)).getText().toString());
		assertEquals(row.getResources().getDimensionPixelSize(form.Dimens.menuButtonHeight), row.getLayoutParams().height);
		assertNull(row.getNewMessageIndicator());
		row.setActive(true);
		assertEquals(View.VISIBLE, row.getChildAt(0).getVisibility());
		// A tap with no click listener set must not fail; the next tap hands the row's field to
		// the new listener.
		row.performClick();
		FormField[] tapped = new FormField[1];
		row.getField().clickActionListener = f -> tapped[0] = f;
		row.performClick();
		assertSame(row.getField(), tapped[0]);
		MenuButtonView inbox = (MenuButtonView) screen.fieldViews.get("inboxRow");
		// The inbox row has a new-message indicator that starts hidden, and it shows an image at
		// index 1 instead of a title.
		assertEquals(View.GONE, inbox.getNewMessageIndicator().getVisibility());
		assertTrue(inbox.getChildAt(1) instanceof android.widget.ImageView);
	}

	@Test
	public void rowsInAConstraintLayoutKeepTheirConstraintsOnRefresh() {
		MainActivity activity = App.start();
		androidx.constraintlayout.widget.ConstraintLayout root = new androidx.constraintlayout.widget.ConstraintLayout(activity);
		FormField field = new FormField();
		field.title = "Help";
		// Inside a ConstraintLayout the row gets ConstraintLayout params, and refresh must keep
		// its start constraint to the parent and its fixed height.
		assertTrue(MenuButtonView.create(activity, root, field, 0));
		((MenuButtonView) field.view).refresh();
		androidx.constraintlayout.widget.ConstraintLayout.LayoutParams params = (androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) field.view.getLayoutParams();
		assertEquals(androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID, params.startToStart);
		assertEquals(activity.getResources().getDimensionPixelSize(form.Dimens.menuButtonHeight), params.height);
		FormField footer = new FormField();
		footer.name = "help";
		// A footer button added after the row is constrained to sit below it through the row's
		// view id, and refresh keeps that link.
		assertTrue(FooterIconButton.addToGroup(activity, root, footer, 1));
		((FooterIconButton) footer.view).refresh();
		assertEquals(field.view.getId(), ((androidx.constraintlayout.widget.ConstraintLayout.LayoutParams) footer.view.getLayoutParams()).topToBottom);
	}

	@Test
	public void tabBarTellsTheScreenTheTappedTabsUrl() throws Exception {
		ScreenController screen = open(App.start());
		TabBarView bar = (TabBarView) screen.fieldViews.get("tabs");
		// Each tab is 80 density-independent pixels wide when the served tab data is used.
		assertEquals(5, bar.getChildCount());
		float density = com.gardafen.members.sdk.GardafenSdk.displayDensity;
		assertEquals(Math.round(80 * density), bar.getChildAt(0).getLayoutParams().width);
		View chat = bar.getChildAt(2);
		assertEquals("Chat Now", ((ViewGroup) chat).getChildAt(1).getContentDescription().toString());
		// Tapping a tab passes its URL to the screen, which the test screen shows as a toast; a
		// tab with no URL gives an empty string.
		chat.performClick();
		assertEquals("chat", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		bar.getChildAt(4).performClick();
		assertEquals("", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Replacing field_data with a single title-only tab and building a new bar gives a tab
		// sized to its content instead of the fixed width.
		bar.getField().data.put("field_data", new org.json.JSONObject().put("tabs", new org.json.JSONArray().put(new org.json.JSONObject().put("title", "Home"))));
		TabBarView plain = new TabBarView(bar.getContext(), bar.getField(), null);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, plain.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void surveySendsTheChosenRatingThenRunsItsAction() {
		MainActivity activity = App.start();
		ScreenController screen = open(activity);
		ViewGroup survey = (ViewGroup) screen.fieldViews.get("rating");
		ViewGroup header = (ViewGroup) survey.getChildAt(0);
		View submit = ((ViewGroup) survey.getChildAt(1)).getChildAt(1);
		// The submit button stays invisible until a rating is chosen.
		assertEquals(View.INVISIBLE, submit.getVisibility());
		((ViewGroup) header.getChildAt(header.getChildCount() - 1)).getChildAt(0).performClick();
		assertEquals("5", ((app.ui.FieldView) survey).getFieldValue());
		assertEquals(View.VISIBLE, submit.getVisibility());
		submit.performClick();
		App.waitFor(() -> {
			// The server's request list is read inside its own lock because the test server adds
			// to it from another thread.
			synchronized (App.server.requests) {
				return App.server.requests.stream().anyMatch(r -> r.contains("submit_rating"));
			}
		});
		// After the rating is sent, the survey's action navigates back to "Welcome".
		App.waitFor(() -> "Welcome".equals(activity.navigator.controller.formScreen.name));
	}

	@Test
	public void surveysNotNowClosesItsScreenWithoutARating() {
		MainActivity activity = App.start();
		ViewGroup survey = (ViewGroup) open(activity).fieldViews.get("rating");
		((ButtonFieldView) ((ViewGroup) survey.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
		assertEquals("Welcome", activity.navigator.controller.formScreen.name);
	}
}
