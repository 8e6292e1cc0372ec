package com.gardafen.members.sdk.views;

import com.gardafen.members.sdk.GardafenSdk;

/**
 * The measures of a chat bubble row (its icon, the space around it and its label), in px, which
 * chat-styled rows line up with.
 */
public final class ChatField {
	private ChatField() {
	}

	public static int getIconSize() {
		return Math.round(32 * GardafenSdk.displayDensity);
	}

	public static int getIconMargin() {
		return Math.round(8 * GardafenSdk.displayDensity);
	}

	public static int getMarginLabel() {
		return Math.round(12 * GardafenSdk.displayDensity);
	}

	public static int getMarginH() {
		return Math.round(16 * GardafenSdk.displayDensity);
	}
}
