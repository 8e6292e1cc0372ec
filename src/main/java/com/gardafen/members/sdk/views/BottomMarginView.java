/*
 * One-method contract for views that report their bottom spacing in pixels.
 */
package com.gardafen.members.sdk.views;

/**
 * A view that tells the space it needs below it (ItemViews.bottomMarginBefore).
 */
public interface BottomMarginView {
	int getBottomMargin();
}
