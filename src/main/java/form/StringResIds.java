/*
 * Names string resource ids read from code; each is an id, so the text itself is resolved through
 * the resources and can differ per locale.
 */
package form;

/**
 * The string resources that code outside the layouts reads.
 */
public final class StringResIds {
	public static final int appName = R.string.app_name;
	public static final int kinsaPackageName = R.string.kinsa_package_name;
	/**
	 * The server address entries are separate resources: a default, a regular and an EU one.
	 */
	public static final int defaultServerUrl = R.string.default_server_url;
	public static final int serverUrl = R.string.server_url;
	public static final int euServerUrl = R.string.eu_server_url;
	public static final int supportPhoneNumber = R.string.support_phone_number;
	public static final int errorDescription = R.string.error_description;

	public static final int error_models_description = R.string.error_models_description;
	public static final int pictures_folder = R.string.pictures_folder;

	private StringResIds() {
	}
}
