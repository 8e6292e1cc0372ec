/*
 * Holds two callback interfaces; the private constructor keeps the class itself from being
 * instantiated.
 */
package com.gardafen.members.sdk.views;

/**
 * Listeners of a SwipePagerView's movement.
 */
public final class SwipeListeners {
	private SwipeListeners() {
	}

	public interface OnPositionChangedListener {
		void onPositionChanged(float position);

		void onPositionSettled();
	}

	public interface OnScrollListener {
		void onScrollCancelled();
	}
}
