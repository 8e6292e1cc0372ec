/*
 * Provides a vertical, clickable LinearLayout base for rows and a static helper that appends a
 * TagLabel to an item view.
 */
package com.gardafen.members.sdk.views.rows;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.views.TagLabel;

/**
 * A tappable row of a list screen, holding the row's item view.
 */
public class TableRow extends LinearLayout {
	public TableRow(Context context) {
		super(context);
		setOrientation(VERTICAL);
		// The row is clickable from the start, so it takes taps even before a click listener is
		// set.
		setClickable(true);
	}

	/**
	 * Adds the badges of a pharmacy item ("24h", "Mail order"), in the bar colour, at the end of the
	 * item view, and returns them.
	 */
	public static TagLabel createRow(View itemView, boolean twentyFourHours, String barColor, boolean mailOrder) {
		// The label is added even when both flags are false, leaving an empty TagLabel.
		// Precondition: itemView must be a ViewGroup, or the cast below throws ClassCastException.
		TagLabel label = new TagLabel(itemView.getContext(), barColor);
		if (twentyFourHours) {
			label.addTag(GardafenSdk.baseHelper.getLocalizedString("24h"));
		}
		if (mailOrder) {
			label.addTag(GardafenSdk.baseHelper.getLocalizedString("Mail order"));
		}
		((ViewGroup) itemView).addView(label);
		return label;
	}
}
