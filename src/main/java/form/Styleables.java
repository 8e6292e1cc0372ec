/*
 * Exposes the ToggleSwitch attribute array and the indexes of its enabled and checked attributes
 * within it.
 */
package form;

/**
 * The attribute sets of the app's own views.
 */
public final class Styleables {
	public static final int[] ToggleSwitch = R.styleable.ToggleSwitch;
	public static final int ToggleSwitch_enabled = R.styleable.ToggleSwitch_enabled;
	public static final int ToggleSwitch_checked = R.styleable.ToggleSwitch_checked;

	private Styleables() {
	}
}
