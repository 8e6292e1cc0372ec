/*
 * Maps each use of text to one of two font weights, regular or medium. Only regular and medium
 * build anything: each call makes a new FontHelper with the same arguments, and every other
 * accessor returns one of them, so a caller that keeps the result holds its own instance. Changing
 * either of the two changes every alias that leads to it.
 */
package app.ui;

import com.gardafen.members.sdk.data.FontHelper;

/**
 * The app's fonts by their use: the text of the views takes the regular weight, labels, titles and
 * buttons the medium one.
 */
public final class FontProvider {
	private FontProvider() {
	}

	public static FontHelper regular() {
		return new FontHelper(FontHelper.REGULAR, false, 0);
	}

	public static FontHelper medium() {
		return new FontHelper(FontHelper.MEDIUM, false, 0);
	}

	/**
	 * From here through captionFont the aliases give the regular weight; from mediumFont down they
	 * give the medium one.
	 */
	public static FontHelper get() {
		return regular();
	}

	public static FontHelper getInstance() {
		return regular();
	}

	public static FontHelper regularFont() {
		return regular();
	}

	public static FontHelper getRegularFont() {
		return regular();
	}

	public static FontHelper defaultFont() {
		return regular();
	}

	public static FontHelper getDefaultFont() {
		return regular();
	}

	public static FontHelper bodyFont() {
		return regular();
	}

	public static FontHelper valueFont() {
		return regular();
	}

	public static FontHelper getInputFont() {
		return regular();
	}

	public static FontHelper secondaryFont() {
		return regular();
	}

	public static FontHelper caption() {
		return regular();
	}

	public static FontHelper captionFont() {
		return regular();
	}

	public static FontHelper mediumFont() {
		return medium();
	}

	public static FontHelper getMediumFont() {
		return medium();
	}

	public static FontHelper labelFont() {
		return medium();
	}

	public static FontHelper getLabelFont() {
		return medium();
	}

	public static FontHelper primaryFont() {
		return medium();
	}

	public static FontHelper getPrimaryFont() {
		return medium();
	}

	public static FontHelper heading() {
		return medium();
	}

	public static FontHelper headingFont() {
		return medium();
	}

	public static FontHelper headerFont() {
		return medium();
	}

	public static FontHelper titleFont() {
		return medium();
	}

	public static FontHelper menuButtonFont() {
		return medium();
	}

	public static FontHelper tabBarFont() {
		return medium();
	}
}
