package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormScreen;

import java.io.File;

/**
 * Static helpers shared by the screens, views and the API client.
 */
public final class AppUtils {
	private AppUtils() {
	}

	/**
	 * Nothing is stored on the device until the app has a context to store it in.
	 */
	public static boolean isStorageDisabled() {
		return GardafenSdk.appContext == null;
	}

	/**
	 * Whether the app runs as an SDK inside a host app, which then handles push itself.
	 */
	public static boolean isSdkBuild() {
		return GardafenSdk.baseHelper != null && GardafenSdk.baseHelper.isEnabled();
	}

	/**
	 * "android;<package>;<version>;<API level>", sent with every request.
	 */
	public static String getMobileAppRequestHeader(Context context) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		return "android;" + context.getPackageName() + ";" + version + ";" + Build.VERSION.SDK_INT;
	}

	public static File getDownloadDirectory(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
		}
		dir.mkdirs();
		return dir;
	}

	/**
	 * A value of the screen's served data, null when absent.
	 */
	public static Object getScreenConfig(FormScreen screen, String key) {
		return screen.data.get(key);
	}

	/**
	 * The Piwik dimension id of a tracking key, "dimension4" or "4" giving 4; -1 when the key is
	 * not a dimension id.
	 */
	public static int parseTrackingId(String key) {
		String digits = key.startsWith("dimension") ? key.substring("dimension".length()) : key;
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
