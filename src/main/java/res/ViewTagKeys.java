/*
 * Holds int resource ids used as keys for View.setTag.
 */
package res;

/**
 * Keys of the tags that views carry (View.setTag(int, Object) takes only resource ids).
 */
public final class ViewTagKeys {
	public static final int photoIndex = form.R.id.photo_index;

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private ViewTagKeys() {
	}
}
