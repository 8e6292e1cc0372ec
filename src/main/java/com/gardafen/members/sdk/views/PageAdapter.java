/*
 * A single-method interface, so a lambda can supply the page list.
 */
package com.gardafen.members.sdk.views;

import android.view.View;

import java.util.List;

/**
 * Hands SwipePagerView the views of its pages, in order.
 */
public interface PageAdapter {
	List<View> getPages();
}
