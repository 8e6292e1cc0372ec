/*
 * Gives code fixed names for colour resource ids. Each field is a constant id, not a colour value,
 * so it has to be resolved through the resources before use.
 */
package form;

/**
 * The colour resources.
 */
public final class Colors {
	public static final int dividerColor = R.color.divider_color;
	public static final int inputHint = R.color.input_hint;
	public static final int optionNoText = R.color.option_no_text;
	public static final int pageDotColor = R.color.page_dot_color;
	public static final int accent = R.color.accent;
	public static final int defaultTextColor = R.color.default_text_color;
	public static final int carrotTint = R.color.carrot_tint;

	public static final int BACKGROUND_COLOR = R.color.background_color;
	/**
	 * Same id as dividerColor; divider below is a different resource.
	 */
	public static final int DIVIDER_COLOR = R.color.divider_color;
	public static final int divider = R.color.divider;
	public static final int highlight = R.color.highlight;
	public static final int disabledOverlay = R.color.disabled_overlay;

	private Colors() {
	}
}
