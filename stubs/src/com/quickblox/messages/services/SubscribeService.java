package com.quickblox.messages.services;

import android.content.Context;

import com.gardafen.members.sdk.GardafenSdk;
import com.google.firebase.iid.FirebaseInstanceId;
import com.quickblox.core.helper.Lo;

import java.util.HashMap;

import api.ApiClient;

/**
 * Stand-in for QuickBlox's push subscription service (QuickBlox and its servers are not here).
 * subscribeToPushes and unSubscribeFromPushes enqueue SubscribeTaskWorker, which then calls
 * subscribe or unsubscribe; these register or drop the device's push token with the server
 * stand-in ("push/subscriptions") through the app's API client.
 */
public final class SubscribeService {
	private SubscribeService() {
	}

	public static void subscribeToPushes(Context context) {
		SubscribeTaskWorker.s(context, "extraSubscribeTask");
	}

	public static void unSubscribeFromPushes(Context context) {
		SubscribeTaskWorker.s(context, "extraUnSubscribeTask");
	}

	/** Subscribes the device's push token; Firebase's stand-in keeps one token, so invalidateToken changes nothing. */
	public static void subscribe(Context context, boolean invalidateToken) {
		send(ApiClient.HttpMethod.POST, "subscribe");
	}

	/** Drops the device's push subscription. */
	public static void unsubscribe(Context context) {
		send(ApiClient.HttpMethod.DELETE, "unsubscribe");
	}

	private static void send(ApiClient.HttpMethod method, String what) {
		// The subscription goes to the app's own server through its API client. QuickBlox's
		// service registers the push subscription with QuickBlox's servers.
		String token = FirebaseInstanceId.getInstance().getToken();
		if (token == null || GardafenSdk.apiClientInstance == null) {
			Lo.g("SubscribeService: no push token or client, " + what + " skipped");
			return;
		}
		HashMap<String, Object> params = new HashMap<>();
		params.put("token", token);
		Lo.g("SubscribeService: " + what + " " + GardafenSdk.apiClientInstance.makeApiCall(method, "push/subscriptions", params, false).first);
	}
}
