/*
 * A button that takes its title and colour from a form field, hides itself when its loading
 * overlay is dismissed, and can be brought back by reset or retired by destroy. Setting the field
 * also installs the accessibility delegate, and the field-taking constructor sets the field first.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import ui.LoadingOverlay;

/**
 * A "try again" button that shows a spinner while the retry loads; the screen that loaded
 * dismisses it.
 */
public class RetryButton extends androidx.appcompat.widget.AppCompatButton implements LoadingOverlay {
	/**
	 * Null until setField runs; the context-only constructor never sets it.
	 */
	private com.gardafen.members.sdk.data.FormField field;

	public RetryButton(Context context) {
		super(context);
	}

	/** A button for the field: its title, filled with its colour when it has one. */
	public RetryButton(Context context, com.gardafen.members.sdk.data.FormField field) {
		super(context);
		setField(field);
		setText(field.title);
		// A null or empty colour keeps the theme's default background.
		if (field.color != null && !field.color.isEmpty()) {
			setButtonColor(app.ui.ColorResolver.resolveColor(context, field.color));
		}
	}

	/** The text view that shows the button's title: the button itself. */
	public android.widget.TextView getLabel() {
		return this;
	}

	/** Fills the button with the colour. */
	public void setButtonColor(int color) {
		setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
	}

	/** The centre of the button in the window, where its spinner turns. */
	public Point getSpinnerCenterLocation() {
		int[] location = new int[2];
		getLocationInWindow(location);
		// The window position of the top-left corner plus half the size: a 200 by 48 button at
		// (100, 400) gives (200, 424).
		return new Point(location[0] + getWidth() / 2, location[1] + getHeight() / 2);
	}

	/** The field the button shows (FieldRenderer hands it in). */
	public com.gardafen.members.sdk.data.FormField getField() {
		return field;
	}

	/** The field also tells what the button says to accessibility services (ButtonAccessibility). */
	public void setField(com.gardafen.members.sdk.data.FormField field) {
		this.field = field;
		// Each call installs a new delegate, which replaces the one built for the previous field.
		androidx.core.view.ViewCompat.setAccessibilityDelegate(this, new accessibility.ButtonAccessibility(this, field, getLabel()));
	}

	/** Back to its resting state: shown, enabled, not pressed. */
	public void reset() {
		setVisibility(View.VISIBLE);
		setEnabled(true);
		setPressed(false);
	}

	/** Done with: it takes no more taps and is hidden. */
	public void destroy() {
		// Unlike dismiss, this drops the click listener, so a later reset shows a button that does
		// nothing until a new listener is set.
		setOnClickListener(null);
		setVisibility(View.GONE);
	}

	@Override
	public void dismiss() {
		setVisibility(View.GONE);
	}

	/** The space below the button (ItemViews): the screen's bottom margin. */
	public int getBottomMargin() {
		return getResources().getDimensionPixelSize(form.Dimens.BOTTOM_MARGIN);
	}
}
