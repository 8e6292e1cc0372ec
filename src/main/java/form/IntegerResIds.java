/*
 * Holds one integer resource id; its value is read from the resources.
 */
package form;

/**
 * The integer resources.
 */
public final class IntegerResIds {
	public static final int piwikSiteId = R.integer.piwik_site_id;

	private IntegerResIds() {
	}
}
