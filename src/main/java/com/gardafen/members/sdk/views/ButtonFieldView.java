/*
 * Builds a tappable form row that shows an optional tinted icon and an optional bold title side by
 * side, and forwards taps to the field's click action listener. The constructor reads margins,
 * padding, alignment params, image and color from the FormField and links the field back to this
 * view. It also sets up focus and accessibility so the whole row acts as one button. addToLayout
 * creates the view and hands it to the shared FieldRenderer attacher, and the value, refresh and
 * margin overrides hold no state.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import accessibility.FormLabelAccessibility;
import app.typography.FieldRenderer;
import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import form.Dimens;
import form.DrawableRes;

/**
 * Button field
 */

public final class ButtonFieldView extends LinearLayout implements FieldView {
	public static String typeName = "button";
	private FormTextLabelTextView label;
	private FormField field;

	@Override
	public com.gardafen.members.sdk.data.FormField getField() {
		return field;
	}

	@Override
	public void setFieldValue(Object value) {

	}

	@Override
	public Object getFieldValue() {
		return null;
	}

	@Override
	public void refresh() {

	}

	@Override
	public int getBottomMargin() {
		return 0;
	}

	public ButtonFieldView(Activity context, FormField field) {
		super(context);

		this.field = field;
		// Stores a back-reference so code holding the FormField can reach its rendered view.
		field.view = this;

		int ml = 0, mr = 0;
		// Both sides start from the same dimension resource, and footer rows then drop the left
		// one.
		ml = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
		mr = getResources().getDimensionPixelSize(Dimens.fieldHorizontalMargin);
		if (field.isFooter()) {
			// no left margin in footer views
			ml = 0;
		}

		if (field.name != null) {
			switch(field.name){
				case "calendarButton":
					break;
			}
		}

		float dpi = getResources().getDisplayMetrics().density;

		// Only the first matching alignment param applies. TDFieldOptionGravityCenter differs from
		// the others: it centres this view's own children instead of setting this view's gravity
		// inside its parent.
		LayoutParams layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.weight = 0;
		// CENTER CONTENT
		if ( field.params.contains("TDFieldOptionCenter") ) {
			layout.gravity = Gravity.CENTER_HORIZONTAL;
		} else if ( field.params.contains("TDFieldOptionRight") ) {
			layout.gravity = Gravity.RIGHT;
		} else if ( field.params.contains("TDFieldOptionLeft") ) {
			layout.gravity = Gravity.LEFT;
		} else if ( field.params.contains("TDFieldOptionGravityCenter") ) {
			setGravity(Gravity.CENTER);
		}

		// Field padding is in dp and converted to px. For example, a horizontal margin of 16px
		// plus padding.left 8 at density 2 gives a left margin of 32px, or 16px in a footer.
		layout.setMargins(ml + Math.round(field.padding.left * dpi), field.topMargin + Math.round(field.padding.top * dpi), mr
			+ Math.round(field.padding.right * dpi), Math.round(field.padding.bottom * dpi));
		setLayoutParams(layout);

		// button with image
		if ( !field.image.isEmpty() ) {

			// add image on the left
			ImageView iconView = new ImageView(context);
			{
				LinearLayout.LayoutParams nlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				iconView.setLayoutParams(nlp);
				// The image name becomes a drawable resource name by lowercasing it and turning
				// dashes into underscores. getIdentifier returns 0 when no such drawable exists,
				// and the icon view is then added without an image.
				int id = context.getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
				if ( id != 0 ) {
					iconView.setImageResource(id);
				}
			}
			if ( !field.color.isEmpty() ) {
				// The icon tint comes from the field color and falls back to black when none is
				// set.
				iconView.setColorFilter(ColorResolver.parseColor(context, field.color));
			} else {
				iconView.setColorFilter(Color.BLACK);
			}

			iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			addView(iconView);
		}

		// title
		if ( !field.title.isEmpty() ) {

			label = new FormTextLabelTextView(context,field);
			label.setText(field.title);
			label.refreshLinks();
			{
				addView(label);
				LinearLayout.LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// Leaves a 10dp gap between the icon and the title.
				llp.leftMargin = Math.round(10 * dpi);
				llp.gravity = Gravity.CENTER_VERTICAL;

				label.setLayoutParams(llp);
			}
		}

		applyBoldFont();

		// clickListener is an instance field initialised before this constructor body runs, so it
		// is already non-null here.
		setOnClickListener(clickListener);

		setFocusable(true);
		// Children cannot take focus, so focus and accessibility land on the row as a whole,
		// described by the title when there is one.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        if(!field.title.isEmpty()){
            setContentDescription(field.title);
        }
		setBackgroundResource(DrawableRes.buttonBackground);
		// label is still null when the title is empty, and the delegate receives that null.
		ViewCompat.setAccessibilityDelegate(this, new FormLabelAccessibility(this, field, label));
	}

	/**
	 * Also called from updateStyle, so a style change keeps the title bold; it does nothing when
	 * there is no title.
	 */
	private void applyBoldFont() {
		if (label != null) {
			FontHelper.setFont(label, FontProvider.primaryFont().inBold());
		}
	}


	@Override
	public void updateStyle() {
		applyBoldFont();
	}

	/**
	 * Returns whatever the attacher reports for attaching the view at index. Constraint styling is
	 * applied only when the parent is a ConstraintLayout.
	 */
	public static boolean addToLayout(MainActivity activity, ViewGroup layout, FormField field, int index) {
		final ButtonFieldView cv = new ButtonFieldView(activity, field);

		FieldRenderer.Attacher attacher = FieldRenderer.attacher;

		// construct
		boolean added = attacher.attach(activity, layout, index, cv, field);

		// apply extra styles for style-aware layout
		if(layout instanceof ConstraintLayout){
			attacher.applyConstraintStyle(activity, field);
		}

		return added;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Taps are ignored when no click action listener is set.
			if ( field.clickActionListener != null ) {
				field.clickActionListener.onClick(field);
			}
		}

	};

}
