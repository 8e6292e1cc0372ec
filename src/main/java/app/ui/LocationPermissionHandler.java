package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Location permission checks and requests.
 */
public class LocationPermissionHandler {

	public static boolean hasFineLocationPermission(Context context) {
		return context != null && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}
}
