/*
 * Checks the location alerts switch through three states. It starts unchecked. Turning it on and
 * answering the permission request with a grant stores the monitoring preference as true. Turning
 * it off stores false.
 */
package app.screens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.views.SwitchCellView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class LocationAlertsScreenTest {
	@Test
	public void theSwitchFollowsThePermissionAndStoresTheChoice() {
		MainActivity activity = App.start();
		GardafenSdk.setBooleanPreference("pref_location_allowed", true);
		GardafenSdk.setBooleanPreference("pref_monitoring_location_enabled", true);
		activity.navigator.openScreen(false, false, "LocationAlerts");
		SwitchCellView toggle = (SwitchCellView) activity.navigator.controller.fieldViews.get("locationAlertsSwitch");
		// Both preferences were just set true, yet the switch is unchecked, and no location
		// permission has been granted at this point.
		assertFalse(toggle.isChecked());

		toggle.setChecked(true);
		// The grant goes to the shadow activity before the result callback runs, so any permission
		// check made inside the callback already sees it.
		shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		activity.onRequestPermissionsResult(app.ui.LocationPermissionHandler.REQUEST_CODE,
				new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(GardafenSdk.getBooleanPreference("pref_monitoring_location_enabled", false));

		toggle.setChecked(false);
		assertFalse(GardafenSdk.getBooleanPreference("pref_monitoring_location_enabled", true));
	}
}
