/*
 * A frame that, once built, sends every tap on itself to its owner's setActivePhotoTakerItem.
 */
package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.data.FormField;

/**
 * One photo frame of a PhotoTakerView. A tap makes it the owner's active item, the one the next
 * photo goes to.
 */
public final class PhotoTakerItem extends FrameLayout {
	public PhotoTakerItem(Activity activity, FormField field, PhotoTakerView owner) {
		super(activity);
		// The lambda keeps a reference to the owner for as long as the item lives.
		setOnClickListener(v -> owner.setActivePhotoTakerItem(this));
	}
}
