/*
 * Lays its badges out left to right. The colour is resolved once, when the row is built, and every
 * badge added later shares it. Each addTag refreshes the font of all the badges, not only the new
 * one.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FontHelper;

import app.ui.ColorResolver;
import app.ui.FontProvider;

/**
 * A row of small badges ("24h", "Mail order" ...) in one colour, white text on a rounded fill.
 */
public final class TagLabel extends LinearLayout {
	private final int color;

	public TagLabel(Context context, String colorName) {
		super(context);
		setOrientation(HORIZONTAL);
		color = ColorResolver.resolveColor(context, colorName);
	}

	/** Adds a badge with this text at the end of the row. */
	public void addTag(String text) {
		float density = getResources().getDisplayMetrics().density;
		TextView tag = new TextView(getContext());
		tag.setText(text);
		tag.setTextColor(Color.WHITE);
		GradientDrawable fill = new GradientDrawable();
		fill.setColor(color);
		fill.setCornerRadius(4 * density);
		tag.setBackground(fill);
		// All sizes come from 4 dp: at density 2 that is 8 px, which gives 16 px side padding, 4
		// px top and bottom, a 16 px gap after each badge and an 8 px corner radius.
		int padding = Math.round(4 * density);
		tag.setPadding(2 * padding, padding / 2, 2 * padding, padding / 2);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.rightMargin = 2 * padding;
		addView(tag, params);
		update();
	}

	/** Puts the caption font on the badges again (after the font settings change). */
	public void update() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only TextView children get the font, so any other view in the row is skipped.
			if (child instanceof TextView) {
				FontHelper.setFont((TextView) child, FontProvider.caption());
			}
		}
	}
}
