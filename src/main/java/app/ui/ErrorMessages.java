/*
 * Gives the generic failure text, localized only once the SDK helper and app context are both set,
 * and otherwise the English text itself.
 */
package app.ui;

import com.gardafen.members.sdk.GardafenSdk;

/**
 * Texts shown for failures that the server does not explain.
 */
public final class ErrorMessages {
	private ErrorMessages() {
	}

	public static String generic() {
		String text = "Something went wrong. Please try again later.";
		return GardafenSdk.baseHelper != null && GardafenSdk.appContext != null
				? GardafenSdk.baseHelper.getLocalizedString(text) : text;
	}
}
