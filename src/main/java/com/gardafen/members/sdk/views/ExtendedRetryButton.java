/*
 * Adds nothing to RetryButton but a type of its own; the constructor passes context and field
 * through unchanged.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;

import com.gardafen.members.sdk.data.FormField;

/**
 * A retry button of its own kind; the space below it is measured as a retry button's
 * (ItemViews.bottomMarginBefore).
 */
public class ExtendedRetryButton extends RetryButton {

	public ExtendedRetryButton(Context context, FormField field) {
		super(context, field);
	}
}
