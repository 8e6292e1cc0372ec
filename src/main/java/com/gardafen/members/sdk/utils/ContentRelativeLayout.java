/*
 * A content container built by layout inflation, which calls the two-argument constructor. attach
 * must run after inflation, because it looks up menu_overlay among this view's descendants and
 * uses the result without a null check.
 */
package com.gardafen.members.sdk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.MenuBackgroundView;

import form.R;

/**
 * The activity's content under the side menu (layout main_activity): the screens and the overlay
 * that dims them while the menu shows.
 */
public class ContentRelativeLayout extends RelativeLayout {

	public ContentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Joins the content to the activity's menu: a tap on the dimmed content closes the menu. The
	 * menu's background moves with the menu (MenuDrawer), not with the content.
	 */
	public void attach(MenuBackgroundView background, MainActivity activity) {
		findViewById(R.id.menu_overlay).setOnClickListener(v -> activity.menuDrawer.animateHide(null));
	}
}
