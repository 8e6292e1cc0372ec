/*
 * Builds a form row from a FormField: an optional title label over an optional value label, then
 * an optional divider, with margins taken from the field's padding. Option strings in field.params
 * choose value conversions, alignment, divider and fonts. The static create method builds the view
 * and hands it to FieldRenderer.attacher, while refreshFonts reapplies the constructor's font
 * choice.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.screens.ScreenCallbacks;

import app.typography.FieldRenderer;

import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;

import form.Colors;
import form.Dimens;

import units.DensityUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FormFieldView extends LinearLayout implements FieldView {
	private FormField field;
	private FormTextLabelTextView titleView;
	private FormTextLabelTextView textView;
	public static String LABEL_TYPE = "formTextLabel";
	private boolean locked;
	private LinearLayout.LayoutParams layoutParams;

	/**
	 * Constraints are applied whenever the parent is a ConstraintLayout, whatever addField
	 * returned; the caller gets the result of addField.
	 */
	public static boolean create(ActivityBase activity, ViewGroup parent, FormField field, int index, ScreenCallbacks callbacks) {
		FormFieldView formFieldView = new FormFieldView(activity, field, callbacks);
		boolean added = FieldRenderer.attacher.addField(activity, parent, index, formFieldView, field);
		if (parent instanceof ConstraintLayout) {
			FieldRenderer.attacher.applyConstraints(activity, field);
		}
		return added;
	}

	public FormFieldView(final ActivityBase activity, FormField field, ScreenCallbacks callbacks) {
		super(activity);

		this.field = field;

		field.view = this;
		setOrientation(LinearLayout.VERTICAL);
		if (field.params.contains("TDFieldOptionRight")) {
			setGravity(Gravity.RIGHT);
		}
		final float density = getResources().getDisplayMetrics().density;

		// The title label appears only for a non-empty title; its 1.25dp bottom gap is rounded to
		// pixels, e.g. density 3 gives round(3.75) = 4px.
		if (!field.title.isEmpty()) {
			titleView = new FormTextLabelTextView(activity);
			LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			fp.bottomMargin = Math.round(1.25f * density);
			titleView.setLayoutParams(fp);

			titleView.setText(field.title);
			titleView.setFormTextLabelAccessibilityDelegate(field);
			addView(titleView);
			titleView.setTextColor(ColorResolver.parseColor(activity, "darkGray"));
		}

		// The value label appears only for non-empty text; at most one conversion runs, checked in
		// the order date, boolean, state.
		if (!field.text.isEmpty()) {
			String text = field.text;

			if (field.params.contains("TDFieldOptionConvertFullDate")) {
				boolean use24Hours = field.params.contains("TDFieldOption24HoursFormat");
				text = AppUtils.formatFullDate(callbacks.getCurrentValue(), text, use24Hours);
			} else if (field.params.contains("TDFieldOptionConvertBool")) {
				// Only the exact string "Y" becomes the localized Yes; any other value, including
				// "y", becomes the localized No.
				if (text.equals("Y"))
					text = GardafenSdk.baseHelper.getLocalizedString("Yes");
				else
					text = GardafenSdk.baseHelper.getLocalizedString("No");
			} else if (field.params.contains("TDFieldOptionConvertState")) {
				// The first array entry whose "value" equals the text supplies its "text" as the
				// replacement; no match or any exception leaves the text as it was.
				try {
					String answer = AppUtils.readAsset(activity, "gardafen_sdk/state_strings.txt");
					JSONArray states = new JSONArray(answer);
					for (int i = 0; i < states.length(); ++i) {
						JSONObject jsonObject = states.getJSONObject(i);
						String stateAbbr = jsonObject.optString("value");
						if (text.equals(stateAbbr)) {
							text = jsonObject.optString("text");
							break;
						}
					}
				} catch (Exception e) {
				}
			}

			if (field.params.contains("TDFieldOptionCapitalizeCharacters")) {
				text = text.toUpperCase();
			}

			if (field.params.contains("TDFieldOptionIsLink")) {
				textView = new FormTextLabelTextView(activity, field, callbacks);
			} else {
				textView = new FormTextLabelTextView(activity);
			}
			textView.setBold(true);
			LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(fp);

			textView.setText(text);
			if (!field.textColor.isEmpty()) {
				textView.setTextColor(ColorResolver.parseColor(activity, field.textColor));
			} else {
				textView.setTextColor(0xFF000000);
			}
			addView(textView);
		}

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// With a divider, the field's padding and topMargin place the divider, plus 7.5dp above
		// and 3dp below; e.g. density 2, padding.top 4 and topMargin 10 give round(11.5 × 2) + 10
		// = 33px.
		if (field.params.contains("TDFieldOptionHasBottomDivider")) {
			View divider = new View(activity);
			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(Dimens.dividerHeight));
			dividerParams.setMargins(
					Math.round(field.padding.left * density),
					(Math.round((field.padding.top + 7.5f) * density) + field.topMargin),
					Math.round((field.padding.right) * density),
					Math.round(density * (field.padding.bottom + 3.0f))
			);
			divider.setLayoutParams(dividerParams);
			if (!field.color.isEmpty())
				divider.setBackgroundColor(ColorResolver.parseColor(activity, field.color));
			else
				divider.setBackgroundColor(getResources().getColor(Colors.dividerColor));

			addView(divider);
			// The view itself then gets only the horizontal margin, and footer fields get none.
			if (!field.isFooter()) {
				int margin = getResources().getDimensionPixelSize(Dimens.horizontalMargin);
				layoutParams.setMargins(margin, 0, margin, 0);
			}
		} else {
			// Without a divider, padding goes into this view's margins and is added to the
			// horizontal margin at the sides; e.g. margin 16px, padding.left 4 and density 2 give
			// a left margin of 24px.
			int margin = getResources().getDimensionPixelSize(Dimens.horizontalMargin);
			layoutParams.setMargins(
					margin + Math.round(field.padding.left * density),
					Math.round(field.padding.top * density) + field.topMargin,
					margin + Math.round(field.padding.right * density),
					Math.round(field.padding.bottom * density)
			);
		}

		int lastTopMargin = layoutParams.topMargin;
		int lastBottomMargin = layoutParams.bottomMargin;
		int lastLeftMargin = layoutParams.leftMargin;
		int lastRightMargin = layoutParams.rightMargin;

		if (field.params.contains("TDFieldOptionLocked")) {
			locked = true;
		}

		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.weight = 0;
		layoutParams.setMargins(lastLeftMargin, lastTopMargin, lastRightMargin, lastBottomMargin);
		setLayoutParams(layoutParams);

		setPadding(0, 0, 0, DensityUtils.dpToPx(8));

		applyFonts();
	}

	private void applyFonts() {
		if (titleView != null) {
			FontHelper.setFont(titleView, FontProvider.labelFont());
		}
		if (textView != null) {
			// The header option wins over the others and also lifts the text by 6dp; setPadding
			// sets absolute values, so repeated refreshFonts calls do not add up the shift.
			if (field.params.contains("TDFieldOptionFontHeader")) {
				FontHelper.setFont(textView, FontProvider.headerFont());
				final float density = getResources().getDisplayMetrics().density;
				textView.setPadding(0, -Math.round(6 * density), 0, 0);
			} else if (field.params.contains("TDFieldOptionBold") && !field.params.contains("TDFieldOptionFontPharmacy")) {
				FontHelper.setFont(textView, FontProvider.valueFont());
			} else if (field.params.contains("TDFieldOptionFontMediumHeader")) {
				FontHelper.setFont(textView, FontProvider.headerFont());
			} else {
				FontHelper.setFont(textView, FontProvider.valueFont());
			}
		}
	}

	@Override
	public int getBaseline() {
		// The baseline is the midpoint of the height above the 8dp bottom padding; e.g. a measured
		// height of 100px at density 2 gives (100 - 16) / 2 = 42.
		return Math.round((getMeasuredHeight() - DensityUtils.dpToPx(8)) / 2.f);
	}

	@Override
	public void reset() {
	}

	/**
	 * Replaces the title label's text, not the value, and does nothing when the field had no title
	 * at construction.
	 */
	public void setText(String text) {
		if (this.titleView == null)
			return;

		this.titleView.setText(text);
	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	@Override
	public String getFieldValue() {
		if (!field.text.isEmpty()) {
			// Returns the raw field text, not the converted display text, with every "$" removed,
			// e.g. "$12.50" gives "12.50"; empty text gives null.
			return field.text.replace("$", "");
		}
		return null;
	}

	@Override
	public void setFieldValue(Object value) {
	}

	@Override
	public FormField getField() {
		return field;
	}

	@Override
	public void refreshFonts() {
		applyFonts();
	}
}
