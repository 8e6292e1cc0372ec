/*
 * Wraps ScrollView so that one optional listener hears of every change of the scroll position,
 * without the positions themselves.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.ScrollView;

/**
 * A scroll view that tells its listener each time it scrolls.
 */
public class ScrollTrackingView extends ScrollView {
	public interface OnScrollListener {
		void onScroll();
	}

	private OnScrollListener onScrollListener;

	public ScrollTrackingView(Context context) {
		super(context);
	}

	/**
	 * A new listener replaces the old one; null stops the calls.
	 */
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
		if (onScrollListener != null) {
			// Runs after the view has taken its new position.
			onScrollListener.onScroll();
		}
	}
}
