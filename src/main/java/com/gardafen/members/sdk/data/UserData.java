/*
 * Parses the signed-in member from a login JSON object. logOutBackgroundTasks clears the session
 * state kept in GardafenSdk's static fields.
 */
package com.gardafen.members.sdk.data;

import com.gardafen.members.sdk.GardafenSdk;

import org.json.JSONObject;

/**
 * The signed-in member: the user data id sent with every POST, tracking dimensions and settings.
 */
public class UserData {
	public String data;
	public String trackingData;
	public Object memberID;
	private boolean biometricsEnabled;

	public UserData(JSONObject json) {
		// The null fallback keeps an absent user_data null instead of turning it into an empty
		// string.
		data = json.optString("user_data", null);
		JSONObject tracking = json.optJSONObject("tracking_data");
		// Kept as JSON text; an absent or non-object tracking_data leaves it null.
		trackingData = tracking == null ? null : tracking.toString();
		memberID = json.opt("member_id");
		// An absent flag reads as false.
		biometricsEnabled = json.optBoolean("biometrics_enabled");
	}

	public boolean hasBiometricsEnabled() {
		return biometricsEnabled;
	}

	public void setBiometricsEnabled(boolean enabled) {
		biometricsEnabled = enabled;
	}

	/**
	 * Ends the session while no activity is alive: the stored session and the user are dropped,
	 * and the device's push subscription.
	 */
	public static void logOutBackgroundTasks() {
		// The client may not exist yet, and the remaining logout steps still run without it.
		if (GardafenSdk.apiClientInstance != null) {
			GardafenSdk.apiClientInstance.clearSession();
		}
		com.quickblox.messages.services.SubscribeService.unSubscribeFromPushes(GardafenSdk.appContext);
		GardafenSdk.eventBus.setUserData(null);
		GardafenSdk.currentUser = null;
		GardafenSdk.isLoggedIn = false;
	}
}
