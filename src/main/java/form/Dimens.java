package form;

/**
 * The dimension resources.
 */
public final class Dimens {
	public static final int defaultSize = R.dimen.default_size;

	private Dimens() {
	}
}
