/*
 * Reports an accessibility description that reads as a checkbox, with its selection state and an
 * activation hint. It does this only when the stored description is non-empty,
 * GardafenSdk.isAnalyticsReady is false and isVoiceAssistantEnabled() is true; in every other case
 * the stored description passes through.
 */
package com.gardafen.members.sdk.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import com.gardafen.members.sdk.GardafenSdk;

public final class CheckboxImageView extends ImageView {
	public CheckboxImageView(Context context) {
		super(context);
	}

	@SuppressLint("GetContentDescriptionOverride")
	@Override
	public CharSequence getContentDescription() {
		if (super.getContentDescription() != null && !super.getContentDescription().toString().isEmpty()) {
			if (!GardafenSdk.isAnalyticsReady && GardafenSdk.isVoiceAssistantEnabled()) {
				// Inside a NestedContainer the stored label is kept as a prefix; elsewhere only
				// the state phrase is spoken.
				if (getParent() instanceof NestedContainer) {
					if (isSelected()) {
						return super.getContentDescription() + " checkbox, selected. Double tap to activate.";
					} else {
						return super.getContentDescription() + " checkbox, not selected. Double tap to activate.";
					}
				} else {
					if (isSelected()) {
						return "checkbox, selected. Double tap to activate.";
					} else {
						return "checkbox, not selected. Double tap to activate.";
					}
				}
			} else {
				return super.getContentDescription().toString();
			}
		} else {
			return super.getContentDescription();
		}
	}
}
