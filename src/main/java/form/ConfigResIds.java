package form;

/**
 * The build settings, as bool resources.
 */
public final class ConfigResIds {
	public static final int shortTimeout = R.bool.short_timeout;
	public static final int certificatePinningEnabled = R.bool.certificate_pinning_enabled;

	private ConfigResIds() {
	}
}
