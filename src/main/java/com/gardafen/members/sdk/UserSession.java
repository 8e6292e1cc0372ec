/*
 * Gives host hooks the signed-in user's id, name and access token from the SDK's shared state, and
 * holds one process-wide event tracker that the host sets.
 */
package com.gardafen.members.sdk;

import java.util.HashMap;

/**
 * The signed-in user as the SDK's hooks see it.
 */
public final class UserSession {
	private static EventTracker tracker;

	private UserSession() {
	}

	public static String getUserId() {
		// Null without a signed-in user or a member id; otherwise that id as text.
		return GardafenSdk.currentUser == null || GardafenSdk.currentUser.memberID == null
				? null : String.valueOf(GardafenSdk.currentUser.memberID);
	}

	public static String getUserName() {
		return GardafenSdk.getStringPreference("pref_user_name", null);
	}

	public static String getAccessToken() {
		if (GardafenSdk.apiClientInstance == null) {
			return null;
		}
		// A JWT session's token wins over the plain access token.
		return GardafenSdk.apiClientInstance.jwtSession != null
				? GardafenSdk.apiClientInstance.jwtSession.token : GardafenSdk.apiClientInstance.accessToken;
	}

	public static EventTracker getTracker() {
		return tracker;
	}

	/**
	 * A host app hands in its own tracker of session events.
	 */
	public static void setTracker(EventTracker eventTracker) {
		tracker = eventTracker;
	}

	public interface EventTracker {
		void track(HashMap<String, String> event);
	}
}
