/*
 * Holds only the start-up status values; the private constructor stops instances, so the class
 * serves as a namespace for the enum.
 */
package app.ui;

/**
 * The app's start-up, whose status (GardafenSdk.analyticsConfig) goes from not ready to ready, or to
 * an error.
 */
public final class AppStartup {
	public enum AppStartupStatus {
		APP_STARTUP_STATUS_NOT_READY,
		APP_STARTUP_STATUS_IN_PROGRESS,
		APP_STARTUP_STATUS_READY,
		APP_STARTUP_STATUS_ERROR,
		APP_STARTUP_STATUS_NO_CONNECTION
	}

	private AppStartup() {
	}
}
