/*
 * Runs the optional drawer after the children draw, so whatever it paints lands on top of them.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

/**
 * A LinearLayout that a screen can draw on: the drawer, when set, draws over the children.
 */
public class DrawableLinearLayout extends LinearLayout {
	/** Draws on the layout's canvas. */
	public interface Drawer {
		void draw(Canvas canvas);
	}

	public Drawer drawer;

	public DrawableLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first; with a null drawer this is an ordinary layout.
		super.dispatchDraw(canvas);
		if (drawer != null) {
			drawer.draw(canvas);
		}
	}
}
