/*
 * Wraps android.util.Log at info, error and debug level, taking each tag from the caller through
 * tag.
 */
package app.ui;

import android.util.Log;

/**
 * Writes the app's log lines, tagged with the simple name of the class that logs them.
 */
public final class TdLog {
	private TdLog() {
	}

	public static String tag(Object source) {
		// A Class names itself and anything else is named by its runtime class; anonymous classes,
		// whose simple name is empty, fall back to the full name.
		Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
		String name = type.getSimpleName();
		return name.isEmpty() ? type.getName() : name;
	}

	public static void logInfo(Object source, String message) {
		Log.i(tag(source), String.valueOf(message));
	}

	public static void logError(Object source, String message) {
		Log.e(tag(source), String.valueOf(message));
	}

	public static void logDebug(Object source, String message) {
		Log.d(tag(source), String.valueOf(message));
	}
}
