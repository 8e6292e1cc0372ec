/*
 * Robolectric tests for the "FieldViews1" field views, most taken from the served screen's
 * fieldViews map by name and some built directly from a FormField. Sizes are checked in raw pixels
 * and rely on density 1, so dp and px agree. A few tests change shared static state (the analytics
 * flag, accessibility) and restore or contain it within the test. Several assertions copy value
 * maps into TreeMap so that key order is stable.
 */
package com.gardafen.members.sdk.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import screens.ScreenController;
import testing.App;

/**
 * The field views of part 1, each reached from the served screen "FieldViews1" (density 1).
 */
@RunWith(RobolectricTestRunner.class)
public class FieldViews1Test {

	/** Starts the app and shows the screen that holds each field type. */
	static ScreenController open(MainActivity activity) {
		// Other test classes in this package call this to reach the same screen and its
		// controller.
		return App.show(activity, "FieldViews1");
	}

	@Test
	public void dividerTakesItsThicknessAndColourFromTheField() {
		DividerView line = (DividerView) open(App.start()).fieldViews.get("line");
		// The thickness is 2 px here. Emptying the field text and building a new divider falls
		// back to 1 px.
		assertEquals(2, line.getLayoutParams().height);
		assertEquals(0xFF00FF00, ((ColorDrawable) line.getBackground()).getColor());
		assertNull(line.getFieldValue());
		line.getField().text = "";
		assertEquals(1, new DividerView(line.getContext(), line.getField()).getLayoutParams().height);
	}

	@Test
	public void bulletShowsItsStepBesideTheCircle() {
		FormBulletView step = (FormBulletView) open(App.start()).fieldViews.get("step");
		assertEquals(App.texts(step).toString(), "[1, Submitted]");
		int circle = step.getResources().getDimensionPixelSize(form.Dimens.circleSize);
		// The step label sits the circle diameter plus 12 px from the left.
		assertEquals(circle + 12, ((RelativeLayout.LayoutParams) step.getChildAt(1).getLayoutParams()).leftMargin);
	}

	@Test
	public void bulletOfASubStatusShowsItsDate() throws Exception {
		MainActivity activity = App.start();
		com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
		field.text = "Reviewed";
		// With isSubStatus true in field_data, render adds the formatted date after the status
		// text and returns true.
		field.data.put("field_data", new org.json.JSONObject("{\"isSubStatus\": true, \"formattedStatusChangeDate\": \"Jan 2\"}"));
		LinearLayout root = new LinearLayout(activity);
		assertTrue(FormBulletView.render(activity, root, field, 0));
		assertEquals("[Reviewed, Jan 2]", App.texts(root).toString());
	}

	@Test
	public void animatedDotsRunUntilHidden() {
		AnimatedDotsView dots = (AnimatedDotsView) open(App.start()).fieldViews.get("dots");
		assertEquals(16, dots.getLayoutParams().height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dots.getLayoutParams().width);
		assertEquals(AnimatedDotsView.DecorationType.ANIMATED_DOTS, dots.getDecorationType());
		assertNull(dots.getFieldValue());
		// Hiding and then showing the dots must not throw; the animation is expected to keep
		// running.
		dots.setVisibility(View.GONE);
		dots.setVisibility(View.VISIBLE);
	}

	@Test
	public void animatedDotsStopWhenRemovedAndRunAgainWhenBack() throws Exception {
		AnimatedDotsView dots = (AnimatedDotsView) open(App.start()).fieldViews.get("dots");
		// Reflection reads the private field named "animator", so renaming that field makes this
		// test fail with NoSuchFieldException.
		java.lang.reflect.Field field = AnimatedDotsView.class.getDeclaredField("animator");
		field.setAccessible(true);
		android.animation.Animator animator = (android.animation.Animator) field.get(dots);
		ViewGroup parent = (ViewGroup) dots.getParent();
		// Taking the view out of the hierarchy stops the animator, and adding it back starts it
		// again.
		parent.removeView(dots);
		assertFalse(animator.isStarted());
		parent.addView(dots);
		assertTrue(animator.isStarted());
	}

	@Test
	public void avatarWithoutImageShowsInitialsAndName() {
		AvatarFieldView avatar = (AvatarFieldView) open(App.start()).fieldViews.get("avatar");
		assertEquals(2, avatar.getChildCount());
		TextView initials = (TextView) avatar.getChildAt(0);
		assertEquals("JD", initials.getText().toString());
		// The initials are hidden from accessibility, so only the name child is exposed to a
		// screen reader.
		assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, initials.getImportantForAccessibility());
		assertEquals("Jane Doe", ((TextView) avatar.getChildAt(1)).getText().toString());
	}

	@Test
	public void addPhotoTileShowsThePickedPhoto() {
		MainActivity activity = App.start();
		AddPhotoButton tile = new AddPhotoButton(activity, true);
		assertEquals("Add Photo Button. Double tap to activate.", tile.getContentDescription());
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, tile.getScaleType());
		assertEquals(16, ((LinearLayout.LayoutParams) tile.getLayoutParams()).rightMargin);
		tile.setErrorStatus(true);
		// Setting a bitmap switches to CENTER_CROP, clears the error and marks the preview as set.
		// The content description changes from the add wording to the edit wording.
		tile.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals(ImageView.ScaleType.CENTER_CROP, tile.getScaleType());
		assertFalse(tile.getErrorStatus());
		assertTrue(tile.getPreviewImageSet());
		assertEquals("Add Photo Button, populated. Double tap to edit.", tile.getContentDescription());
		// At an exact width of 420 px and an unspecified height, the tile measures 304 px tall.
		tile.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(304, tile.getMeasuredHeight());
	}

	@Test
	public void baselineImagePullsItsRowUp() {
		MainActivity activity = App.start();
		com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
		// At density 1 the bottom padding is 4 px. The row's top margin becomes -round((60 -
		// offset) / 2) + 4; for example, an offset resource of 20 px would give -20 + 4 = -16.
		field.padding.bottom = 4;
		LinearLayout outer = new LinearLayout(activity);
		LinearLayout row = new LinearLayout(activity);
		outer.addView(row, new LinearLayout.LayoutParams(100, 100));
		BaselineImageView image = new BaselineImageView(activity, field);
		row.addView(image, new LinearLayout.LayoutParams(60, 60));
		image.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
		int offset = activity.getResources().getDimensionPixelSize(form.Dimens.baselineImageOffset);
		assertEquals(-Math.round((60 - offset) / 2f) + 4, ((LinearLayout.LayoutParams) row.getLayoutParams()).topMargin);
	}

	@Test
	public void formErrorFallsBackToTheFieldName() {
		com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
		field.name = "email";
		// A title that is blank after trimming falls back to the field name. Otherwise the trimmed
		// title is used.
		field.title = "  ";
		assertEquals("email", new app.ui.ErrorHandler(field).getFormErrorModel().getTitle());
		field.title = " Email ";
		assertEquals("Email", new app.ui.ErrorHandler(field).getFormErrorModel().getTitle());
	}

	@Test
	public void checkboxCellTogglesItsValue() {
		CheckboxFieldView box = (CheckboxFieldView) open(App.start()).fieldViews.get("smoker_ids");
		assertFalse(box.icon.isSelected());
		// Each tap toggles the box. The value map holds the ids key with the option value and a
		// "smokers" key with the option text, which is empty when unchecked.
		box.icon.performClick();
		assertEquals("{smoker_ids=1, smokers=Yes}", new java.util.TreeMap<>(box.getFieldValue()).toString());
		box.icon.performClick();
		assertEquals("{smoker_ids=0, smokers=}", new java.util.TreeMap<>(box.getFieldValue()).toString());
		java.util.HashMap<String, Object> value = new java.util.HashMap<>();
		value.put("smoker_ids", "1");
		// A value of "1" selects the icon. The option value is read when getFieldValue is called,
		// so changing it to "[5]" shows up at once.
		box.setFieldValue(value);
		assertTrue(box.icon.isSelected());
		box.getField().options.get(0).value = "[5]";
		assertEquals("{smoker_ids=[5], smokers=Yes}", new java.util.TreeMap<>(box.getFieldValue()).toString());
	}

	@Test
	public void checkboxWithOptionsAsksForOneInADialog() {
		CheckboxFieldView box = (CheckboxFieldView) open(App.start()).fieldViews.get("doctor_ids");
		// A checkbox with options asks through a dialog titled with the field's question. Picking
		// the single option sets the label and both value keys.
		box.icon.performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals("Who is your doctor?", ((TextView) dialog.findViewById(form.ViewIds.dialogTitle)).getText().toString());
		ViewGroup options = dialog.findViewById(form.ViewIds.dialogOptions);
		assertEquals(1, options.getChildCount());
		options.getChildAt(0).performClick();
		assertEquals("DOCTOR\nMother", box.label.getText().toString());
		assertEquals("{doctor_ids=1, doctors=1}", new java.util.TreeMap<>(box.getFieldValue()).toString());
		// Tapping a selected box again clears its text and unselects it, without a dialog.
		box.icon.performClick();
		assertEquals("", box.getField().text);
		assertFalse(box.icon.isSelected());
	}

	@Test
	public void checkedCellKeepsItsCheckedTag() {
		MainActivity activity = App.start();
		// The static analytics flag is reset in finally so other tests see it false again.
		com.gardafen.members.sdk.GardafenSdk.isAnalyticsReady = true;
		try {
			com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
			field.name = "smoker_ids";
			field.title = "Smoker";
			field.text = "Yes";
			for (String[] o : new String[][]{{"Y", "Yes", "1"}, {"N", "", "0"}}) {
				com.gardafen.members.sdk.data.FieldOption option = new com.gardafen.members.sdk.data.FieldOption();
				option.name = o[0];
				option.text = o[1];
				option.value = o[2];
				field.options.add(option);
			}
			// The text "Yes" equals the first option's text, so the new cell starts checked and
			// tags its icon "checked".
			assertTrue(CheckboxFieldView.create(activity, new LinearLayout(activity), field, 0));
			assertEquals("checked", ((CheckboxFieldView) field.view).icon.getTag());
			assertEquals("{smoker_ids=1, smokers=Yes}", new java.util.TreeMap<>(((CheckboxFieldView) field.view).getFieldValue()).toString());
		} finally {
			com.gardafen.members.sdk.GardafenSdk.isAnalyticsReady = false;
		}
	}

	@Test
	public void carouselMakesAPagePerOption() {
		CarouselView quotes = (CarouselView) open(App.start()).fieldViews.get("quotes");
		// One page per option. A page whose option has no author hides the author view.
		java.util.List<View> pages = quotes.createPageViews();
		assertEquals(2, pages.size());
		assertEquals("[Keep going, -Ann]", App.texts(pages.get(0)).toString());
		assertEquals(View.GONE, pages.get(1).findViewById(form.ViewIds.carouselAuthor).getVisibility());
	}

	@Test
	public void clickableFieldRunsItsListener() {
		ClickableFieldView tile = (ClickableFieldView) open(App.start()).fieldViews.get("tile");
		// The tile is hidden from accessibility, and an error status makes it invalid.
		assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO, tile.getImportantForAccessibility());
		int[] clicks = {0};
		tile.getField().clickActionListener = f -> clicks[0]++;
		tile.performClick();
		assertEquals(1, clicks[0]);
		tile.setErrorStatus(true);
		assertFalse(tile.isValid());
	}

	@Test
	public void characterCounterShowsTheLimits() {
		MainActivity activity = App.start();
		// With a minimum only, the counter shows "0/10 min". With both limits it spells them out,
		// and with neither it is empty.
		assertEquals("0/10 min", new CharacterCounterView(activity, 10, null).getText().toString());
		assertEquals("0 characters (10 min | 200 max)", new CharacterCounterView(activity, 10, 200).getText().toString());
		assertEquals("", new CharacterCounterView(activity, null, null).getText().toString());
	}

	@Test
	public void errorCardLinksEachFieldAndHidesWhenFixed() {
		MainActivity activity = App.start();
		ErrorModelsView card = new ErrorModelsView(activity);
		java.util.List<FormErrorModel> models = new java.util.ArrayList<>();
		for (String name : new String[]{"A", "BC"}) {
			com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
			field.name = name;
			field.title = name;
			field.view = new View(activity);
			models.add(new app.ui.ErrorHandler(field).getFormErrorModel());
		}
		card.setErrorModels(models);
		TextView list = card.findViewById(form.ViewIds.txt_error_models);
		// The titles are joined with newlines, so "BC" starts at index 2: "A" is at 0 and the
		// newline at 1.
		assertEquals("A\nBC", list.getText().toString());
		View[] clicked = {null};
		card.setOnErrorFieldClickListener(v -> clicked[0] = v);
		android.text.Spanned text = (android.text.Spanned) list.getText();
		LinkSpan[] spans = text.getSpans(0, text.length(), LinkSpan.class);
		assertEquals(2, text.getSpanStart(spans[1]));
		// Clicking the second span hands the listener the view of the second model's field.
		spans[1].onClick(list);
		assertEquals(models.get(1).getField().view, clicked[0]);
		// An empty subtitle hides the subtitle view. Removing every model by name hides the whole
		// card.
		card.setSubtitle("");
		assertEquals(View.GONE, card.findViewById(form.ViewIds.txt_subtitle).getVisibility());
		card.removeErrorModel("A");
		card.removeErrorModel("BC");
		assertEquals(View.GONE, card.getVisibility());
	}

	@Test
	public void checkboxIconSpeaksItsStateToAScreenReader() {
		MainActivity activity = App.start();
		android.view.accessibility.AccessibilityManager manager = (android.view.accessibility.AccessibilityManager)
				com.gardafen.members.sdk.GardafenSdk.appContext.getSystemService(android.content.Context.ACCESSIBILITY_SERVICE);
		// Both accessibility and touch exploration are turned on so the icon builds its spoken
		// description.
		org.robolectric.Shadows.shadowOf(manager).setEnabled(true);
		org.robolectric.Shadows.shadowOf(manager).setTouchExplorationEnabled(true);
		CheckboxImageView icon = new CheckboxImageView(activity);
		icon.setContentDescription("Smoker");
		NestedContainer row = new NestedContainer(activity);
		row.addView(icon);
		// Inside a NestedContainer the description starts with the set label. After removal from
		// the container, the label part is gone from the description.
		icon.setSelected(true);
		assertEquals("Smoker checkbox, selected. Double tap to activate.", icon.getContentDescription());
		row.removeView(icon);
		icon.setSelected(false);
		assertEquals("checkbox, not selected. Double tap to activate.", icon.getContentDescription());
	}

	@Test
	public void dateFieldTakesTheConfirmedDay() {
		TdFormField field = (TdFormField) open(App.start()).fieldViews.get("visit_date");
		DatePickerField date = (DatePickerField) field.getFormContainer();
		assertEquals("01/02/2026", field.getFieldValue());
		date.performClick();
		// Calendar months are zero-based, hence the MARCH constant. The confirmed day reaches both
		// the value and the text as MM/dd/yyyy.
		date.getPicker().setDate(new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 4).getTime());
		date.getPicker().confirm();
		assertEquals("03/04/2026", field.getFieldValue());
		assertEquals("03/04/2026", field.getText());
	}

	@Test
	public void dateListenerWithoutAPickedDayOnlyCloses() {
		MainActivity activity = App.start();
		com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
		field.text = "";
		DatePickerField date = new DatePickerField(activity, field);
		android.app.Dialog dialog = new android.app.Dialog(activity);
		dialog.show();
		date.setPicker(new date.DatePickerView(activity));
		// onDateSet dismisses the dialog and sets the calendar, but the field text stays empty.
		new DatePickedListener(dialog, date).onDateSet(new java.util.Date());
		assertFalse(dialog.isShowing());
		assertTrue(date.getCalendar() != null);
		assertEquals("", field.text);
	}

	@Test
	public void cellRowTakesItsMarginsFromThePadding() {
		MainActivity activity = App.start();
		com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
		field.name = "cell";
		field.text = "";
		field.padding.left = 8;
		field.padding.top = 4;
		field.padding.right = 8;
		field.padding.bottom = 10;
		field.params.add("TDFieldOptionIndent");
		CheckboxFieldView cell = new CheckboxFieldView(activity, field);
		// Indent adds two field margins to the left padding. The bottom margin is the padding
		// minus the divider height; with density 1 that is 10 px minus the divider.
		int margin = 2 * activity.getDimensionPx(form.Dimens.field_margin);
		float density = activity.getResources().getDisplayMetrics().density;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cell.getLayoutParams();
		assertEquals(margin + Math.round(8 * density), params.leftMargin);
		assertEquals(Math.round(4 * density), params.topMargin);
		assertEquals(Math.round(10 * density) - activity.getDimensionPx(form.Dimens.divider_height), params.bottomMargin);
		assertEquals(0, cell.getBottomMargin());
	}

	@Test
	public void containerCarouselMakesAPagePerLayoutAndTakesNewPages() throws Exception {
		CarouselFieldView tips = (CarouselFieldView) open(App.start()).fieldViews.get("tips");
		java.util.List<View> pages = tips.createPageViews();
		assertEquals(2, pages.size());
		assertEquals("[Tip, Rest]", App.texts(pages.get(0)).toString());
		// UPDATE_CAROUSEL_PAGES with three pages replaces the field's layouts with three. An empty
		// JSON object is still handled but leaves the layouts as they were, and a TEXT property is
		// not handled.
		assertTrue(tips.handleProperty(new events.FieldProperty(events.FieldProperty.PropertyType.UPDATE_CAROUSEL_PAGES, null,
				new org.json.JSONObject("{'pages': [{'layoutId': 'a', 'fields': [{'name': 'a', 'type': 'divider', 'text': '1'}]}, {'layoutId': 'b', 'fields': [{'name': 'b', 'type': 'divider', 'text': '1'}]}, {'layoutId': 'c', 'fields': [{'name': 'c', 'type': 'divider', 'text': '1'}]}]}"))));
		assertEquals(3, tips.getField().fieldLayouts.size());
		assertTrue(tips.handleProperty(new events.FieldProperty(events.FieldProperty.PropertyType.UPDATE_CAROUSEL_PAGES, null, new org.json.JSONObject())));
		assertEquals(3, tips.getField().fieldLayouts.size());
		assertFalse(tips.handleProperty(new events.FieldProperty(events.FieldProperty.PropertyType.TEXT, "x", null)));
	}
}
