package com.quickblox.core.helper;

import android.util.Log;

/**
 * Stand-in for the QuickBlox SDK's logger (QuickBlox is not served): g(message) logs a debug line
 * under QuickBlox's tag.
 */
public final class Lo {
	private Lo() {
	}

	public static void g(Object message) {
		Log.d("QBASDK", String.valueOf(message));
	}
}
