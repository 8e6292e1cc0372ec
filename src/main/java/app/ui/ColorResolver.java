/*
 * Every lookup falls back to the app accent, form.Colors.accent, instead of throwing, and the
 * remaining helpers build on resolveColor and blend. Besides "#" values and resource names, a "0x"
 * hex prefix is read too. The drawables and tint are built fresh on each call.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Turns the colour names of the screen definitions into colours: "#RRGGBB" / "#AARRGGBB" values, or
 * the names of the app's colour resources ("darkGray", "purple"); anything else is the app's accent.
 */
public final class ColorResolver {
	private ColorResolver() {
	}

	public static int getDefaultColor(Context context) {
		return context.getResources().getColor(form.Colors.accent, null);
	}

	public static int resolveColor(Context context, String colorName) {
		if (colorName == null || colorName.isEmpty()) {
			return getDefaultColor(context);
		}
		// The hex is parsed as a Long, so values above 0x7FFFFFFF still fit before the cast to int
		// keeps their low 32 bits: 0xFF112233 keeps its alpha, while 0x112233 has alpha 0 and is
		// fully transparent.
		if (colorName.startsWith("0x")) {
			try {
				return (int) Long.parseLong(colorName.substring(2), 16);
			} catch (NumberFormatException e) {
				// A bad hex string is logged and replaced by the accent, so a typo shows as the
				// accent colour rather than failing.
				TdLog.logError(ColorResolver.class, "unknown colour: " + colorName);
				return getDefaultColor(context);
			}
		}
		if (colorName.startsWith("#")) {
			try {
				// Color.parseColor accepts "#RRGGBB" and "#AARRGGBB" and throws
				// IllegalArgumentException for anything else, which is caught below.
				return Color.parseColor(colorName);
			} catch (IllegalArgumentException e) {
				TdLog.logError(ColorResolver.class, "unknown colour: " + colorName);
				return getDefaultColor(context);
			}
		}
		// getIdentifier returns 0 when the package has no colour resource of that name, and 0 is
		// taken here to mean the accent.
		int id = context.getResources().getIdentifier(colorName, "color", context.getPackageName());
		return id == 0 ? getDefaultColor(context) : context.getResources().getColor(id, null);
	}

	/**
	 * resolve and parseColor only pass the call on to resolveColor.
	 */
	public static int resolve(Context context, String colorName) {
		return resolveColor(context, colorName);
	}

	public static int parseColor(Context context, String colorName) {
		return resolveColor(context, colorName);
	}

	/** Tints the text field's underline, cursor handles and selection with the named colour. */
	public static void applyAccentColor(TextView view, String colorName) {
		int color = resolveColor(view.getContext(), colorName);
		view.setBackgroundTintList(ColorStateList.valueOf(color));
		// The highlight lies 40% of the way from white to the colour: for opaque red 0xFFFF0000,
		// green and blue become round(255 × 0.6) = 153, which gives 0xFFFF9999.
		view.setHighlightColor(blend(Color.WHITE, color, 0.4f));
	}

	public static void applyColor(TextView view, String colorName) {
		applyAccentColor(view, colorName);
	}

	/** The colour fraction of the way from one colour to the other, channel by channel. */
	public static int blend(int from, int to, float fraction) {
		// Each channel is rounded on its own; fraction 0 returns from and 1 returns to, and
		// fractions outside 0 to 1 are not checked.
		float rest = 1 - fraction;
		return Color.argb(
				Math.round(Color.alpha(from) * rest + Color.alpha(to) * fraction),
				Math.round(Color.red(from) * rest + Color.red(to) * fraction),
				Math.round(Color.green(from) * rest + Color.green(to) * fraction),
				Math.round(Color.blue(from) * rest + Color.blue(to) * fraction));
	}

	/** A light grey tile with rounded corners (radius in px): the empty photo tile. */
	public static android.graphics.drawable.Drawable roundedDrawable(float radius) {
		android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
		drawable.setColor(0xFFF2F2F2);
		drawable.setCornerRadius(radius);
		return drawable;
	}

	/** The tile of a field in error: a pale red fill, with a red border when outlined. */
	public static android.graphics.drawable.Drawable roundedErrorDrawable(float radius, boolean outlined) {
		android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
		drawable.setColor(0xFFFDECEC);
		drawable.setCornerRadius(radius);
		if (outlined) {
			// The stroke is half the radius rounded, and never less than 1 px: radius 8 gives 4
			// px, and radius 0.5 gives round(0.25) = 0, which is raised to 1.
			drawable.setStroke(Math.max(1, Math.round(radius / 2)), 0xFFD9342B);
		}
		return drawable;
	}

	/** The tint of icons on tiles: the app's accent. */
	public static ColorStateList tintList() {
		// This reads the SDK's stored app context, so it can only be called once that context has
		// been set.
		return ColorStateList.valueOf(getDefaultColor(com.gardafen.members.sdk.GardafenSdk.appContext));
	}

	/** Drawn over a photo: darkens it while pressed. */
	public static android.graphics.drawable.Drawable defaultForeground() {
		android.graphics.drawable.StateListDrawable drawable = new android.graphics.drawable.StateListDrawable();
		drawable.addState(new int[]{android.R.attr.state_pressed}, new android.graphics.drawable.ColorDrawable(0x33000000));
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so the pressed entry must be added before it.
		drawable.addState(new int[0], new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
		return drawable;
	}

	/** The colour while pressed: a fifth darker. */
	public static int pressedColor(int color) {
		// The colour moves 20% toward opaque black: 0xFF808080 gives round(128 × 0.8) = 102 per
		// channel, which is 0xFF666666.
		return blend(color, Color.BLACK | (color & 0xFF000000), 0.2f);
	}
}
