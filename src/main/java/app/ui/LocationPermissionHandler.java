/*
 * Asks for the fine location permission, records the answer and fetches the device's last known
 * location for a screen. start stores the screen and an onDenied action, then either asks the
 * system or, when the permission is already granted, feeds a granted result straight to
 * onPermissionResult. The activity must pass its permission answers on to onPermissionResult. That
 * method alone writes activity.locationAllowed and pref_location_allowed, which requestLocation
 * reads. requestCurrentLocation keeps a found location in lastLocation, and checkLocation hands it
 * to the screen.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.location.LocationServices;

/**
 * Location permission checks and requests.
 */
public class LocationPermissionHandler {
	/** The request code of the fine location permission request. */
	public static final int REQUEST_CODE = 12345;

	private final com.gardafen.members.sdk.MainActivity activity;
	private screens.ScreenController listener;
	private Runnable onDenied;
	/**
	 * Kept from the last successful lookup; a later failed lookup leaves it unchanged.
	 */
	private android.location.Location lastLocation;

	public LocationPermissionHandler(com.gardafen.members.sdk.MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Asks for fine location unless it is granted; the screen hears the outcome (onLocationGranted
	 * or onLocationDenied, when onDenied also runs). A grant is stored as pref_location_allowed.
	 */
	public void start(Runnable onDenied, screens.ScreenController listener) {
		this.onDenied = onDenied;
		this.listener = listener;
		if (hasFineLocationPermission(activity)) {
			// Routing the already-granted case through onPermissionResult keeps one path for
			// storing the preference and notifying the screen.
			onPermissionResult(REQUEST_CODE, new int[] {PackageManager.PERMISSION_GRANTED});
		} else {
			activity.requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
		}
	}

	/** The answer to the request that start made (other request codes are not this handler's). */
	public void onPermissionResult(int requestCode, int[] grantResults) {
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		screens.ScreenController asked = listener;
		// A result is taken only while a start is pending. The listener is cleared before the
		// callbacks run, so a repeated result is ignored and a callback may call start again with
		// a new screen.
		listener = null;
		// An empty result array, which Android gives when the request is interrupted, counts as a
		// refusal.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		activity.locationAllowed = granted;
		com.gardafen.members.sdk.GardafenSdk.setBooleanPreference("pref_location_allowed", granted);
		if (granted) {
			asked.onLocationGranted();
		} else {
			if (onDenied != null) {
				onDenied.run();
			}
			asked.onLocationDenied();
		}
	}

	/**
	 * Runs onOk (when given) while fine location is granted and the device's location is on, else
	 * onFail.
	 */
	public void verifyLocation(Runnable onOk, Runnable onFail) {
		android.location.LocationManager manager = activity.getSystemService(android.location.LocationManager.class);
		if (hasFineLocationPermission(activity) && manager != null && manager.isLocationEnabled()) {
			if (onOk != null) {
				onOk.run();
			}
		} else if (onFail != null) {
			onFail.run();
		}
	}

	/** The location that requestCurrentLocation found last, null before one is found. */
	public android.location.Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Asks the fused location client for the current location for the screen: with fine location
	 * granted, onSuccess runs once it is found (lastLocation), onFail when none is; without it,
	 * onDenied runs.
	 */
	public void requestCurrentLocation(screens.ScreenController screen, Runnable onFail, Runnable onDenied, Runnable onSuccess) {
		if (!hasFineLocationPermission(activity)) {
			onDenied.run();
			return;
		}
		// The fused client's last location can be null when the device has no recent fix, which
		// takes the onFail branch; the listener runs on the main thread.
		LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnCompleteListener(task -> {
			if (task.isSuccessful() && task.getResult() != null) {
				lastLocation = task.getResult();
				onSuccess.run();
			} else {
				onFail.run();
			}
		});
	}

	// The location of a search screen (ConsultSearchController).

	/**
	 * Runs action unless the user has refused the location before (pref_location_allowed false),
	 * when onRefused runs (when given).
	 */
	public void requestLocation(Runnable action, Runnable onRefused) {
		// The preference defaults to true, so the action runs until onPermissionResult has stored
		// a refusal.
		if (com.gardafen.members.sdk.GardafenSdk.getBooleanPreference("pref_location_allowed", true)) {
			action.run();
		} else if (onRefused != null) {
			onRefused.run();
		}
	}

	/**
	 * Gets the device's location for the screen: without the permission it is asked for (start:
	 * the screen hears the outcome, onDenied runs on a refusal); with it, onStart runs and the
	 * location found goes to the screen's onLocationReceived, onFail (when given) runs when none is.
	 */
	public void checkLocation(screens.ScreenController screen, Runnable onStart, Runnable onFail, Runnable onDenied) {
		if (!hasFineLocationPermission(activity)) {
			// Without the permission only the request is made: a grant reaches the screen as
			// onLocationGranted, and no location is fetched on this path.
			start(onDenied, screen);
			return;
		}
		onStart.run();
		// onStart runs before the lookup begins; without an onFail, a failed lookup is only
		// logged.
		requestCurrentLocation(screen, onFail != null ? onFail : () -> TdLog.logError(this, "no location found"), onDenied,
				() -> screen.onLocationReceived(lastLocation));
	}

	/** The user chose the location after all (a "Current Location" row): the permission is asked for again. */
	public void showRationale(Runnable onDenied, screens.ScreenController listener) {
		start(onDenied, listener);
	}

	public static boolean hasFineLocationPermission(Context context) {
		return context != null && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}
}
