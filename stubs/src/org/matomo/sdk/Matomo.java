package org.matomo.sdk;

import android.content.Context;

/**
 * Stand-in for the Matomo (formerly Piwik) SDK's entry point (the SDK is not served): one per
 * application.
 */
public final class Matomo {
	private static Matomo instance;
	final Context context;

	private Matomo(Context context) {
		this.context = context;
	}

	public static synchronized Matomo getInstance(Context context) {
		if (instance == null) {
			instance = new Matomo(context.getApplicationContext());
		}
		return instance;
	}
}
