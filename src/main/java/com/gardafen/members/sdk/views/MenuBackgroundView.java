/*
 * Adds nothing to View but its type; the (Context, AttributeSet) constructor is the one layout
 * inflation needs.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The side menu's background (layout main_activity). MenuDrawer moves it against the menu, so it
 * stays in place on the screen while the menu slides over it.
 */
public class MenuBackgroundView extends View {

	public MenuBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
