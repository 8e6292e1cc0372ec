package com.gardafen.members.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import api.ApiClient;

import com.google.android.gms.location.LocationServices;

import com.google.firebase.iid.FirebaseInstanceId;

import form.DrawableRes;
import form.StringResIds;

import java.util.HashMap;
import java.util.Map;

import location.LocationTracker;

import com.google.android.gms.tasks.Task;

import threading.ThreadProvider;

import app.ui.AppUtils;
import ui.IntentData;
import app.ui.LogCategory;
import app.ui.TdLog;

/**
 * Helper to use specific implementation for some SDK logic.
 */
public class BaseSdkHelper {

	/**
	 * Defaults here are no-ops or fixed values; subclasses override the hooks they need.
	 */
	public boolean isEnabled() {
		return false;
	}

	/**
	 * Put app specific extras to the notification intent.
	 */
	public void putExtras(Intent intent, Map<String, String> fields) {

	}

	public void onMessage(String message) {
	}

	public boolean isDebugMode() {
		return false;
	}

	public void onStart() {
	}

	public void onError(String error) {
	}

	/**
	 * Get the intent data.
	 */
	public IntentData parseIntent(Intent intent) {
		// Returns null by default, so callers must handle a missing result.
		return null;
	}

	/**
	 * Get the user id from users profile.
	 */

	public String getUserId() {
		// Never returns null: a missing session value becomes an empty string, as in the two
		// getters below.
		return UserSession.getUserId() == null ? "" : UserSession.getUserId();
	}

	/**
	 * Get the users name.
	 */
	public String getUserName() {
		return UserSession.getUserName() == null ? "" : UserSession.getUserName();
	}

	/**
	 * Get the users access token.
	 */
	public String getAccessToken() {
		return UserSession.getAccessToken() == null ? "" : UserSession.getAccessToken();
	}

	/**
	 * Get app specific main activity class.
	 */
	public Class getMainActivityClass() {
		return MainActivity.class;
	}

	/**
	 * Get the notification icon resource.
	 */
	public int getNotificationIcon() {
		return DrawableRes.notificationIcon;
	}

	public void onAttach(Context context) {
	}

	public void onSessionEvent(LogCategory category, String message) {
	}

	public void onSessionEventMap(LogCategory category, String message, Map<String, String> fields) {
	}

	public void onException(Exception e) {
	}

	/**
	 * Logs an exception that was handled and hands it to onException.
	 */
	public void recordException(Exception e) {
		TdLog.logError(this, "recordException: " + e.getMessage());
		onException(e);
	}

	/**
	 * Logs a session event and hands it to onSessionEvent.
	 */
	public void logEvent(LogCategory category, String message) {
		TdLog.logInfo(this, category + ": " + message);
		onSessionEvent(category, message);
	}

	/**
	 * The support line that error messages tell the user to call.
	 */
	public String getSupportPhoneNumber() {
		return GardafenSdk.appContext.getString(StringResIds.supportPhoneNumber);
	}

	/**
	 * The address that problem reports are mailed to.
	 */
	public String getSupportEmail() {
		return GardafenSdk.appContext.getString(form.R.string.support_email);
	}

	public void onProgress(int progress) {
	}

	public void onActivityReady(MainActivity mainActivity) {
	}

	/**
	 * Track the current location.
	 */
	protected LocationTracker locationTracker;


	/**
	 * Location update result handler.
	 */
	private void onLocationResult(Task<Location> task, Task<Location> completedTask) {
		// The result is read only when task.isSuccessful() holds; otherwise the stored location stays
		// as it was.
		if (task.isSuccessful()) {
			Location location = task.getResult();
			updateLocation(location);
		}
	}

	/*
	 * Records the event in the analytics tracker and, when trackLocally is set,
	 * in the user session tracker and as App Flyer values.
	 */
	public void trackAnalyticsEvent(String eventTag, String category, String label, boolean trackLocally) {
		TdLog.logInfo(GardafenSdk.class, " analytics event: " + eventTag + ", category: " + category + ", label: " + label);
		GardafenSdk.trackEvent(eventTag, category, label);
		// Local tracking logs values with "success" set to true even when no session tracker
		// exists.
		if (trackLocally) {
			UserSession.EventTracker tracker = UserSession.getTracker();
			if (tracker != null) {
				HashMap<String, String> customMap = new HashMap<String, String>();
				customMap.put("type", "event");
				customMap.put("name", eventTag);
				tracker.track(customMap);
			}

			Map<String, Object> customValues = new HashMap<>();
			customValues.put("success", true);
			trackAppFlyerValues(eventTag, customValues);
		}
	}

	/*
	 * Logs an App Flyer analytics event.
	 */
	public void trackAppFlyerEvent(String eventTag, String category, String label) {
		// Only writes a log line; nothing is sent anywhere.
		TdLog.logInfo(GardafenSdk.class, " App Flyer analytics event: " + eventTag + ", category: " + category + ", label: " + label);
	}

	/*
	 * Logs App Flyer analytics event values.
	 */
	public void trackAppFlyerValues(String eventTag, Map<String, Object> values) {
		TdLog.logInfo(GardafenSdk.class, " App Flyer analytics event: " + eventTag + ", values: " + values);
	}

	/*
	 * Records the event in the analytics tracker only.
	 */
	public void trackSimpleEvent(String eventTag, String category, String label) {
		trackAnalyticsEvent(eventTag, category, label, false);
	}

	/*
	 * Records the screen visit.
	 *
	 * @param screenName the screen visited.
	 */
	public void trackScreenView(String screenName) {
		GardafenSdk.trackScreen(screenName);
	}

	/**
	 * Help to create a notification for the app.
	 * Notification extras comes from a map where the keys and values are strings.
	 * Implementer has to decide how to handle them.
	 */
	public Notification createNotification(String title, String content, Context context,
										   Class<?> intentClass, Map<String, String> fields, boolean playSound, String channelId) {
		NotificationCompat.Builder notification =
				new NotificationCompat.Builder(context)
						.setSmallIcon(GardafenSdk.baseHelper.getNotificationIcon()).setContentText(content)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(content))
						.setContentTitle(title);

		if (playSound) {
			// Sound and vibration start as soon as the notification is built, before it is posted.
			notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring"));

			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

			if (vibrator != null) {
				// The first entry is a delay, then on and off times alternate: 100 + 6 x 1500 + 5
				// x 2500 = 21600 ms, played once since repeat is -1.
				long[] pattern = {
						100, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500, 2500, 1500
				};
				vibrator.vibrate(pattern, -1);
			}
		}

		final int sdkVersion = Build.VERSION.SDK_INT;

		notification.setCategory("alarm");

		// The channel id is applied only on API 26+ and only when one is given; a missing channel is created.
		if (sdkVersion >= Build.VERSION_CODES.O && channelId != null) {
			notification.setChannelId(channelId);
			AppUtils.createNotificationChannel(context, channelId, playSound ? Uri.parse("android.resource://" + context.getPackageName() + "/raw/phone_ring") : null);
		}

		Intent intent = new Intent();

		if (fields != null) {
			putExtras(intent, fields);
		}

		intent.setClass(context, intentClass);

		PendingIntent pendingIntent;
		int intentFlags;

		// API 31+ requires a mutability flag on every PendingIntent, so FLAG_IMMUTABLE is added
		// there.
		if (sdkVersion >= Build.VERSION_CODES.S) {
			intentFlags = PendingIntent.FLAG_UPDATE_CURRENT
					| PendingIntent.FLAG_IMMUTABLE;
		} else {
			intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		}

		// Request code 0 with FLAG_UPDATE_CURRENT makes notifications for the same class share one
		// PendingIntent, so the newest extras replace older ones.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, intentFlags);

		notification.setContentIntent(pendingIntent);
		return notification.build();
	}

	/** The app's string resource of this name, localized; the name itself when there is none. */
	public String getString(String key) {
		int id = GardafenSdk.appContext.getResources().getIdentifier(key, "string", GardafenSdk.appContext.getPackageName());
		return getLocalizedString(id == 0 ? key : GardafenSdk.appContext.getString(id));
	}

	/**
	 * Gets the localized string, for multiple languages and sdk overrides.
	 * String accepts params using String.format ie.
	 * <p>
	 * getLocalizedString("my success message");
	 * getLocalizedString("welcome, %1$s, %2$s", "firstName", "lastName");
	 */
	public String getLocalizedString(String text, Object... args) {
		// Overrides are looked up by the untranslated text itself, not by a separate key.
		String sdkString = GardafenSdk.stringOverrides.get(text);
		String localized = sdkString != null ? sdkString : text;

		// If formatting fails, for example "%1$s" with no args, the error is logged and the
		// unformatted text is returned.
		try {
			return String.format(GardafenSdk.appContext.getResources().getConfiguration().locale, localized, args);
		} catch (Exception e) {
			TdLog.logError(this, "getLocalizedString error: " + e.getMessage() + ", for string: " + localized);
			return localized;
		}
	}

	/**
	 * Update the current location.
	 */
	public void updateLocation(Location location) {
		// The tracker is created lazily by whichever of updateLocation or requestLocationUpdates
		// runs first.
		if (locationTracker == null) {
			locationTracker = new LocationTracker();
		}

		locationTracker.updateLocation(location);
	}

	/**
	 * Request location updates.
	 */
	public void requestLocationUpdates() {
		if (locationTracker == null) {
			locationTracker = new LocationTracker();
		}

		// A NoSuchMethodError here is swallowed, so no location is requested and nothing is
		// logged.
		try {
			Task<Location> locationTask = LocationServices.getFusedLocationProviderClient(GardafenSdk.appContext).getLastLocation();
			locationTask.addOnCompleteListener(result -> {
				this.onLocationResult(locationTask, result);
			});
		} catch (NoSuchMethodError ignore) {
		}
	}

	/**
	 * Registers the device for push notifications.
	 */
	public void registerDeviceForPush() {
		final String token = FirebaseInstanceId.getInstance().getToken();

		TdLog.logInfo(this, "registerDeviceInfoForPush, is sdk: " + AppUtils.isSdkBuild() +
				" ,has token: " + (token != null));

		// Exits without a token, without an API client, or in an SDK build; a missing user is
		// checked next with its own log line.
		if (token == null || GardafenSdk.apiClientInstance == null || AppUtils.isSdkBuild()) {
			TdLog.logError(this, "registerDeviceInfoForPush, exiting");
			return;
		}

		if (GardafenSdk.currentUser == null) {
			TdLog.logInfo(this, "registerDeviceInfoForPush, exiting: no logged in user");
			return;
		}

		// The network call runs on its own thread, using the token read above.
		Thread thread = ThreadProvider.INSTANCE.newThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> deviceInfo = new HashMap<>();
				deviceInfo.put("FirebaseToken", token);

				if (GardafenSdk.apiClientInstance.makeApiCall(
						ApiClient.HttpMethod.POST, "/push/register", deviceInfo, false
				).first) {
					TdLog.logInfo(this, "registerDeviceInfoForPush: device successfully registered");
				} else {
					TdLog.logError(this, "registerDeviceInfoForPush: failed to register device");
				}
			}
		}, "registerDeviceInfoForPush");

		thread.start();
	}
}
