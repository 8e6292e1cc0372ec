package ji;

import android.content.Context;

/**
 * Stand-in for the Piwik (Matomo) SDK's entry point, under the renamed name the app calls (the SDK
 * is not served): one per application.
 */
public final class b_2 {
	private static b_2 instance;
	final Context context;

	private b_2(Context context) {
		this.context = context;
	}

	/** getInstance */
	public static synchronized b_2 d(Context context) {
		if (instance == null) {
			instance = new b_2(context.getApplicationContext());
		}
		return instance;
	}
}
