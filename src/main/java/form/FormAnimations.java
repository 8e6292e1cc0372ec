/*
 * Holds the exit animation id, taken from the platform's stock fade-out.
 */
package form;

/**
 * The animations of screen changes.
 */
public final class FormAnimations {
	public static final int exitAnimation = android.R.anim.fade_out;

	private FormAnimations() {
	}
}
