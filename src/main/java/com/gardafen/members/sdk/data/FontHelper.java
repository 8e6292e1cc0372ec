/*
 * Describes a text style as an immutable value and applies it to TextViews. Builder calls copy the
 * style with one part changed; getTypeface picks one of the typefaces GardafenSdk loaded, falling
 * back to the system face, and setFont applies face and size, optionally capping growth from the
 * user's font scale.
 */
package com.gardafen.members.sdk.data;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;

/**
 * A font of the app: a weight of its typeface family, upright or italic, and an optional text size
 * (in pixels, 0 keeps the view's size). Each "in" / "with" call gives a new font.
 */
public class FontHelper {
	/**
	 * Weights in increasing order; getTypeface's fallback relies on MEDIUM and BOLD sorting above
	 * REGULAR.
	 */
	public static final int LIGHT = 0;
	public static final int REGULAR = 1;
	public static final int MEDIUM = 2;
	public static final int BOLD = 3;

	/** Body text sizes, in sp. */
	private static final float MEDIUM_BODY_SIZE = 18f;
	private static final float REGULAR_BODY_SIZE = 15f;

	public final int weight;
	public final boolean italic;
	public final float size;

	public FontHelper(int weight, boolean italic, float size) {
		this.weight = weight;
		this.italic = italic;
		this.size = size;
	}

	public FontHelper inBold() {
		return new FontHelper(BOLD, italic, size);
	}

	public FontHelper inLight() {
		return new FontHelper(LIGHT, italic, size);
	}

	public FontHelper inItalics() {
		return new FontHelper(weight, true, size);
	}

	public FontHelper withMediumBodySize(Context context) {
		return withSize(context, MEDIUM_BODY_SIZE);
	}

	public FontHelper withRegularBodySize(Context context) {
		return withSize(context, REGULAR_BODY_SIZE);
	}

	private FontHelper withSize(Context context, float sp) {
		// sp becomes px through the display metrics, which include the user's font scale: 15 sp at
		// density 2 and scale 1 is 30 px.
		return new FontHelper(weight, italic, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}

	/** The loaded typeface of this weight and style (GardafenSdk.loadTypefaces); the system's when none is loaded. */
	public Typeface getTypeface() {
		Typeface typeface;
		switch (weight) {
			case LIGHT:
				typeface = italic ? GardafenSdk.typefaceLightItalic : GardafenSdk.typefaceLight;
				break;
			case MEDIUM:
				typeface = italic ? GardafenSdk.typefaceMediumItalic : GardafenSdk.typefaceMedium;
				break;
			case BOLD:
				typeface = italic ? GardafenSdk.typefaceBoldItalic : GardafenSdk.typefaceBold;
				break;
			// REGULAR and any unknown weight land here.
			default:
				typeface = italic ? GardafenSdk.typefaceItalic : GardafenSdk.typefaceRegular;
		}
		if (typeface == null) {
			// MEDIUM and BOLD fall back to system bold; e.g. MEDIUM italic gives BOLD | ITALIC.
			typeface = Typeface.create(Typeface.DEFAULT, (weight >= MEDIUM ? Typeface.BOLD : Typeface.NORMAL) | (italic ? Typeface.ITALIC : 0));
		}
		return typeface;
	}

	/** Whether the field asks that its text grow no more than a fixed factor with the user's font scale. */
	public static boolean limitFontScale(FormField field) {
		return field != null && field.params.contains("TDFieldOptionLimitFontScale");
	}

	public static void setFont(TextView view, Typeface typeface) {
		view.setTypeface(typeface);
	}

	public static void setFont(TextView view, FontHelper font) {
		view.setTypeface(font.getTypeface());
		// A size of 0 keeps whatever size the view already has.
		if (font.size > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
		}
	}

	/** Sets the font with its size grown by the user's font scale up to maxFontScale only. */
	public static void setFont(TextView view, FontHelper font, float maxFontScale) {
		setFont(view, font);
		float fontScale = view.getResources().getConfiguration().fontScale;
		if (fontScale > maxFontScale) {
			// The size in use already includes fontScale, so this rescales it to maxFontScale: at
			// density 2 and scale 1.5, 15 sp is 45 px, and a cap of 1.3 gives 45 × 1.3 / 1.5 = 39
			// px.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * maxFontScale / fontScale);
		}
	}
}
