/*
 * An image button with no background, whose icon is tinted through setButtonColor.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An icon button of a screen's header.
 */
public class TDImageButton extends AppCompatImageButton {
	public TDImageButton(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
	}

	/** The icon is drawn in this colour (ARGB). */
	public void setButtonColor(int color) {
		// The colour filter tints the icon, and the transparent background stays as it is.
		setColorFilter(color);
	}
}
