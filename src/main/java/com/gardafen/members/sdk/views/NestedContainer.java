/*
 * Only the context constructor exists, so it is built in code rather than inflated from a layout.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * A row that holds a label and its checkbox icon; the icon inside it speaks its label before its state.
 */
public class NestedContainer extends LinearLayout {
	public NestedContainer(Context context) {
		super(context);
	}
}
