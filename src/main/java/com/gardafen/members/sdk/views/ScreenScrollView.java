/*
 * Intercepts touches that start near the left edge and feeds their movement to the activity's
 * MenuDrawer instead of scrolling.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.gardafen.members.sdk.MainActivity;

import app.ui.MenuDrawer;
import form.Dimens;

/**
 * A screen's scrolling column. A drag that starts at its left edge pulls the side menu out instead
 * of scrolling; let go past half the menu's width, the menu opens, else it slides back.
 */
public class ScreenScrollView extends ScrollView {
	/** The menu follows the touches now; MenuDrawer clears it once the menu is closed. */
	public boolean menuDragging;

	public ScreenScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Only a MainActivity has a menu; with any other context the view acts as an ordinary
		// scroll view.
		MenuDrawer menu = getContext() instanceof MainActivity ? ((MainActivity) getContext()).menuDrawer : null;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && menu != null && MainActivity.menuEnabled && !menu.isOpen()
				&& !menu.isAnimating() && event.getX() < getResources().getDimensionPixelSize(Dimens.MENU_INSET)) {
			menuDragging = true;
			menu.scrollView = this;
		}
		// Once menuDragging is set, every later event of the gesture is intercepted, so the
		// children get a cancel and onTouchEvent takes over.
		return menuDragging || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!menuDragging) {
			return super.onTouchEvent(event);
		}
		MenuDrawer menu = ((MainActivity) getContext()).menuDrawer;
		int width = getResources().getDimensionPixelSize(Dimens.MENU_WIDTH);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// The menu's right edge follows the finger (dragTo's 0 is the open position).
			menu.dragTo(event.getRawX() - width + getResources().getDimensionPixelSize(Dimens.MENU_INSET));
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			// A touch that never moved the menu just ends the drag here.
			if (!menu.isDragging()) {
				menuDragging = false;
			} else if (menu.getOffset() < -width / 2f || !menu.animateShow()) {
				menu.animateHide(null);
			}
		}
		return true;
	}
}
