/*
 * Each field is only an id; the true or false value comes from the bool resource it names, read
 * through the resources at run time.
 */
package form;

/**
 * The build settings, as bool resources.
 */
public final class ConfigResIds {
	public static final int shortTimeout = R.bool.short_timeout;
	public static final int certificatePinningEnabled = R.bool.certificate_pinning_enabled;
	public static final int audioRestricted = R.bool.audio_restricted;
	public static final int mapEnabled = R.bool.map_enabled;
	public static final int locationMonitoringBlocked = R.bool.location_monitoring_blocked;
	public static final int disableDemoModeParam = R.bool.disable_demo_mode_param;
	public static final int disableLogoTouch = R.bool.disable_logo_touch;

	private ConfigResIds() {
	}
}
