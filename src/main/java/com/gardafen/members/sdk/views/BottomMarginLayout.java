/*
 * Reports its own bottom margin in pixels. Before layout params are set, or when they carry no
 * margins, it reports 0.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A column whose space below it is the bottom margin that its parent lays it out with.
 */
public class BottomMarginLayout extends LinearLayout {

	public BottomMarginLayout(Context context) {
		super(context);
	}

	public int getBottomMargin() {
		return getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin : 0;
	}
}
