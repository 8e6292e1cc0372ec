package ub;

import android.util.Log;

/**
 * Stand-in for the QuickBlox SDK's logger (renamed by R8; QuickBlox is not served): b(message) logs
 * a debug line under QuickBlox's tag.
 */
public final class f_2 {
	private f_2() {
	}

	public static void b(String message) {
		Log.d("QBASDK", message);
	}
}
