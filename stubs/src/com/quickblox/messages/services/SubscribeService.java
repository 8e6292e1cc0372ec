package com.quickblox.messages.services;

import android.content.Context;

import com.gardafen.members.sdk.GardafenSdk;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;

import api.ApiClient;
import ub.f_2;

/**
 * Stand-in for QuickBlox's push subscription service (QuickBlox and its servers are not here; the
 * renamed statics D and E are the ones the app's worker calls). subscribeToPushes and
 * unSubscribeFromPushes enqueue SubscribeTaskWorker, which then calls D or E; these register or
 * drop the device's push token with the server stand-in ("push/subscriptions") through the app's
 * API client.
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
	public static void D(Context context, boolean invalidateToken) {
		send(ApiClient.HttpMethod.POST, "subscribe");
	}

	/** Drops the device's push subscription. */
	public static void E(Context context) {
		send(ApiClient.HttpMethod.DELETE, "unsubscribe");
	}

	private static void send(ApiClient.HttpMethod method, String what) {
		String token = FirebaseInstanceId.getInstance().getToken();
		if (token == null || GardafenSdk.apiClientInstance == null) {
			f_2.b("SubscribeService: no push token or client, " + what + " skipped");
			return;
		}
		HashMap<String, Object> params = new HashMap<>();
		params.put("token", token);
		f_2.b("SubscribeService: " + what + " " + GardafenSdk.apiClientInstance.makeApiCall(method, "push/subscriptions", params, false).first);
	}
}
