/*
 * Restores and stores an on/off setting for location alerts behind a switch cell. loadScreen shows
 * the switch on only when both saved preferences are true and fine location permission is granted,
 * and attaches the change listener after that. Turning the switch on starts the activity's
 * location handler; turning it off saves false. onLocationDenied and the callback given to
 * verifyLocation in onResume clear both the switch and the saved value, while onLocationGranted
 * saves true.
 */
package app.screens;

import android.content.pm.PackageManager;
import android.view.View;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.SwitchCellView;
import com.gardafen.members.sdk.views.ToggleSwitch;

import app.ui.AppUtils;

import screens.ScreenController;

public final class LocationAlertsScreen extends ScreenController {

    private SwitchCellView locationSwitch;
    /**
     * Shared callback that unchecks the switch and saves false; it is handed to
     * locationHandler.start and run by onLocationDenied.
     */
    private Runnable       uncheckRunnable;
    /* constructor */
    {
        uncheckRunnable = () -> LocationAlertsScreen.this.turnOffLocationSwitch();
    }
    /* private methods */
    private void turnOffLocationSwitch() {
        locationSwitch.setChecked(false);
        saveLocationMonitoring(false);
    }

    private void resetLocationSwitch() {
        // Passed to verifyLocation in onResume as its second argument, with the same steps as
        // turnOffLocationSwitch.
        locationSwitch.setChecked(false);
        saveLocationMonitoring(false);
    }

    /**
     * Runs on every switch change: when the switch is now on, the location handler is started with
     * uncheckRunnable; when off, false is stored at once.
     */
    private void applyLocationSwitch() {
        if (locationSwitch.isChecked())
            activity.locationHandler.start(uncheckRunnable, this);
        else
            saveLocationMonitoring(false);
    }
    /* public methods */
    public static void saveLocationMonitoring(boolean isEnabled) {
        // Static, so it can be called without a screen; while monitoring is blocked it writes
        // nothing and the stored value keeps its last state.
        if (AppUtils.isLocationMonitoringBlocked())
            return;

        GardafenSdk.setBooleanPreference("pref_monitoring_location_enabled", isEnabled);
    }
    /* extends */
    @Override
    public void onLocationDenied() {
        super.onLocationDenied();
        uncheckRunnable.run();
    }

    @Override
    public void onLocationGranted() {
        super.onLocationGranted();
        saveLocationMonitoring(true);
    }

    @Override
    public void loadScreen(FormScreen screen) {
        super.loadScreen(screen);
        final View v = fieldViews.get("locationAlertsSwitch");
        // Without the locationAlertsSwitch field, locationSwitch stays null and onResume returns
        // early.
        if (v == null || !(v instanceof SwitchCellView))
            return;

        locationSwitch = (SwitchCellView) v;
        final boolean isAllowed             = GardafenSdk.getBooleanPreference("pref_location_allowed", false);
        final boolean isMonitoringEnabled   = GardafenSdk.getBooleanPreference("pref_monitoring_location_enabled", false);
        // On is restored only when both preferences are true and the permission check returns
        // granted; e.g. both prefs true but permission revoked shows off without changing the
        // stored preference.
        if (isAllowed && isMonitoringEnabled) {
            final int result = activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
            if (result == PackageManager.PERMISSION_GRANTED)
                locationSwitch.setChecked(true);
            else
                locationSwitch.setChecked(false);
        }
        else
            locationSwitch.setChecked(false);
        // The listener is attached after the initial setChecked calls, so restoring the state does
        // not run applyLocationSwitch.
        locationSwitch.setOnCheckedChangeListener((toggle, checked) -> LocationAlertsScreen.this.onSwitchChanged(toggle, checked));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationSwitch == null)
            return;

        if (!locationSwitch.isChecked())
            return;

        // Rechecks location each time the screen resumes with the switch on; the lambda passed
        // second unchecks the switch and saves false when run.
        activity.locationHandler.verifyLocation(null, () -> LocationAlertsScreen.this.resetLocationSwitch());
    }
    /* events */
    private void onSwitchChanged(ToggleSwitch toggle, boolean isChecked) {
        applyLocationSwitch();
    }
}
