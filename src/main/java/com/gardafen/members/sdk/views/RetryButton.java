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
	public RetryButton(Context context) {
		super(context);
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
		return new Point(location[0] + getWidth() / 2, location[1] + getHeight() / 2);
	}

	@Override
	public void dismiss() {
		setVisibility(View.GONE);
	}
}
