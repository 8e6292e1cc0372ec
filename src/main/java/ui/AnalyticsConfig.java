/*
 * Holds the current start-up status, which starts as not ready, and pushes each new value to the
 * listeners in registration order.
 */
package ui;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppStartup;
import app.ui.StatusListener;

/**
 * Analytics settings that a host app may hand to the SDK, and the app's start-up status that they
 * wait on: each new status is handed to the registered listeners.
 */
public class AnalyticsConfig {
	public AppStartup.AppStartupStatus value = AppStartup.AppStartupStatus.APP_STARTUP_STATUS_NOT_READY;
	private final List<StatusListener> listeners = new ArrayList<>();

	public void setValue(AppStartup.AppStartupStatus status) {
		value = status;
		// Iterates over a copy, so a listener may register another one during a callback; the new
		// listener hears only later changes.
		for (StatusListener listener : new ArrayList<>(listeners)) {
			listener.onStatusChanged(status);
		}
	}

	public void registerStatusListener(StatusListener listener) {
		listeners.add(listener);
	}
}
