/*
 * A single callback that receives each new AppStartupStatus value.
 */
package app.ui;

/**
 * Told of each change of the app's start-up status.
 */
public interface StatusListener {
	void onStatusChanged(AppStartup.AppStartupStatus status);
}
