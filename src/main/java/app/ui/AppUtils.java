/*
 * Collects static helpers that keep no state between calls. They cover build switches read from
 * boolean resources of the static appContext (false while that context is null), lookups in a
 * screen's or field's data map, and device, permission and network status. They also format dates,
 * links and light markdown, read files and assets, set up notification channels and reshape
 * indexed request params. Several read the current screen through activity.navigator.controller,
 * either of which may be null.
 */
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

	/** Whether the app leaves audio files out of the attachment types (config audio_restricted). */
	public static boolean isAudioRestricted() {
		// False while appContext is null, that is before the app has a context.
		return GardafenSdk.appContext != null && GardafenSdk.appContext.getResources().getBoolean(form.ConfigResIds.audioRestricted);
	}

	/** Whether the screen on show leaves audio files out of its attachments (its data "audioRestricted"). */
	public static boolean isAudioRestrictedFor(com.gardafen.members.sdk.MainActivity activity) {
		// Either a missing navigator or a missing controller gives false.
		screens.ScreenController controller = activity.navigator == null ? null : activity.navigator.controller;
		// Only a Boolean true counts; a string "true" or any other value gives false.
		return controller != null && Boolean.TRUE.equals(getScreenValue(controller.formScreen, "audioRestricted"));
	}

	/** The path of a picked file: a file: uri's own, a content: uri's stored data column, else null. */
	public static String getFilePath(com.gardafen.members.sdk.MainActivity activity, android.content.Intent data) {
		android.net.Uri uri = data.getData();
		// An intent without data gives null.
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Only the _data column is asked for, and try-with-resources closes the cursor. A null
		// cursor, no rows or any exception give null.
		try (android.database.Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The value of the screen's data under key, null when the screen has none. */
	public static Object getScreenValue(FormScreen screen, String key) {
		// A missing key and a stored null both give null.
		return screen == null ? null : screen.data.get(key);
	}

	/** Whether the screen is a tablet's: at least 600 dp on its shortest side. */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isTablet() {
		// Uses the static appContext, which must be set; with it null the call throws
		// NullPointerException.
		return isTablet(GardafenSdk.appContext);
	}

	/** Whether this build keeps location monitoring off (the location_monitoring_blocked setting). */
	public static boolean isLocationMonitoringBlocked() {
		return com.gardafen.members.sdk.GardafenSdk.appContext != null
				&& com.gardafen.members.sdk.GardafenSdk.appContext.getResources().getBoolean(form.ConfigResIds.locationMonitoringBlocked);
	}

	/** A radio button for an option list of a dialog. */
	public static android.widget.RadioButton createRadioButton(Context context) {
		android.widget.RadioButton button = new android.widget.RadioButton(context);
		// 48 dp turned into pixels by the display density and rounded: at density 2.75 that is 132
		// px.
		button.setMinHeight(Math.round(48 * context.getResources().getDisplayMetrics().density));
		return button;
	}

	/** The text without surrounding blanks, or null when there is no text. */
	public static String trimToNull(String text) {
		return text == null ? null : text.trim();
	}

	/** The drawable of this name ("Icon-Check" is icon_check), 0 when there is none. */
	public static int getDrawableId(Context context, String name) {
		// Null or blank names give 0 without a lookup; others are trimmed before ItemViews
		// resolves them.
		if (name == null || name.trim().isEmpty()) {
			return 0;
		}
		return ItemViews.getDrawableId(context, name.trim());
	}

	/** The space below a screen's column that has no views (ItemViews). */
	public static int getDefaultMargin(Context context) {
		return context.getResources().getDimensionPixelSize(form.Dimens.BOTTOM_MARGIN);
	}

	/** The field's data entry of this key, else its screen's, null when neither has it. */
	public static Object findValue(com.gardafen.members.sdk.data.FormField field, String key) {
		// The field's own entry wins; the screen is asked only when the field has none or holds
		// null there.
		Object value = field.data.get(key);
		if (value == null && field.screen != null) {
			value = field.screen.data.get(key);
		}
		return value;
	}

	/** A size written "{w,h}" (or "w,h"), in dp, as a rect from 0,0; null when the text is no size. */
	public static android.graphics.RectF measureText(String text) {
		// Braces and all whitespace go before the split on commas: "{ 20, 30 }" becomes "20,30", a
		// rect 20 wide and 30 high. Null text, or any count of parts but two, gives null.
		String[] parts = text == null ? new String[0] : text.replaceAll("[{}\\s]", "").split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			// Either part not parsing as a float gives null.
			return new android.graphics.RectF(0, 0, Float.parseFloat(parts[0]), Float.parseFloat(parts[1]));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A field title as a message names it: without the required mark or colon at its end. */
	public static String formatTitle(String title) {
		String text = title == null ? "" : title.trim();
		// Marks are stripped one at a time with a trim after each: "Name :*" loses the star, then
		// the colon, and gives "Name"; null gives empty text.
		while (text.endsWith("*") || text.endsWith(":")) {
			text = text.substring(0, text.length() - 1).trim();
		}
		return text;
	}

	/** The letter spacing of labels, in ems (the label_letter_spacing setting). */
	public static float getLetterSpacing(Context context) {
		// ResourcesCompat.getFloat reads the resource as a plain float, not as a size in pixels.
		return androidx.core.content.res.ResourcesCompat.getFloat(context.getResources(), form.R.dimen.label_letter_spacing);
	}

	/** A one- or two-line centred label that shrinks nothing and ends with an ellipsis when too long. */
	public static void configureLabel(android.widget.TextView label) {
		label.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		label.setMaxLines(2);
		label.setEllipsize(android.text.TextUtils.TruncateAt.END);
		// Letter spacing comes from getLetterSpacing using the label's own context.
		label.setLetterSpacing(getLetterSpacing(label.getContext()));
	}

	/** Whether the build shows maps (the map_enabled setting). */
	public static boolean isMapEnabled() {
		return com.gardafen.members.sdk.GardafenSdk.appContext != null
				&& com.gardafen.members.sdk.GardafenSdk.appContext.getResources().getBoolean(form.ConfigResIds.mapEnabled);
	}

	/** Whether the device can show a map: Google Play services are installed. */
	public static boolean isMapAvailable(Context context) {
		try {
			// Flag 0 asks for no extra package details; only whether the lookup throws matters.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return true;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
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
		// A null helper gives false without calling isEnabled.
		return GardafenSdk.baseHelper != null && GardafenSdk.baseHelper.isEnabled();
	}

	/**
	 * "android;<package>;<version>;<API level>", sent with every request.
	 */
	public static String getMobileAppRequestHeader(Context context) {
		String version;
		try {
			// Without package info the version is empty and the header keeps its four fields, such
			// as "android;pkg;;34".
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "";
		}
		return "android;" + context.getPackageName() + ";" + version + ";" + Build.VERSION.SDK_INT;
	}

	public static File getDownloadDirectory(Context context) {
		// The app's own Downloads folder on external storage, or one under internal files when
		// that call gives null.
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
		}
		// mkdirs also creates missing parents and does nothing when the folder exists.
		dir.mkdirs();
		return dir;
	}

	/**
	 * A value of the screen's served data, null when absent.
	 */
	public static Object getScreenConfig(FormScreen screen, String key) {
		// Unlike getScreenValue, a null screen throws NullPointerException here.
		return screen.data.get(key);
	}

	/**
	 * Text with simple markdown shown as styled text: **bold**, *italic* or _italic_, and [text](url) links.
	 * A given view is made to follow the links.
	 */
	public static CharSequence renderMarkdown(Context context, android.widget.TextView view, String text) {
		android.text.SpannableStringBuilder out = new android.text.SpannableStringBuilder();
		// Three alternatives are tried in order at each position: **bold** first, so its double
		// stars are not read as italic marks, then *x* or _x_, then [text](url). Non-greedy groups
		// make "**a** and **b**" two bold spans.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\*\\*(.+?)\\*\\*|[*_](.+?)[*_]|\\[(.+?)\\]\\((.+?)\\)").matcher(text == null ? "" : text);
		int last = 0;
		while (m.find()) {
			// Plain text between matches is copied unchanged; the markers themselves are dropped.
			out.append(text, last, m.start());
			int start = out.length();
			Object span;
			if (m.group(1) != null) {
				out.append(m.group(1));
				span = new android.text.style.StyleSpan(android.graphics.Typeface.BOLD);
			} else if (m.group(2) != null) {
				out.append(m.group(2));
				span = new android.text.style.StyleSpan(android.graphics.Typeface.ITALIC);
			} else {
				out.append(m.group(3));
				// Only the link text is shown; its url goes into a URLSpan, which opens it on tap
				// when the view has LinkMovementMethod.
				span = new android.text.style.URLSpan(m.group(4));
			}
			// EXCLUSIVE_EXCLUSIVE keeps text appended later out of the span.
			out.setSpan(span, start, out.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			last = m.end();
		}
		// The tail after the last match; for null text the result stays empty.
		if (text != null) {
			out.append(text, last, text.length());
		}
		if (view != null) {
			// Without LinkMovementMethod, clickable spans in a TextView do not react to taps.
			view.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
		}
		return out;
	}

	/**
	 * The field's title with its links: each link's text in the given colour, tapped to show its url; a link to
	 * "http://bold" makes its text bold instead.
	 */
	public static CharSequence setLinks(com.gardafen.members.sdk.data.FormField field, android.widget.TextView view, int color,
			app.screens.ScreenCallbacks callbacks, Context context) {
		android.text.SpannableString text = new android.text.SpannableString(field.title == null ? "" : field.title);
		for (com.gardafen.members.sdk.data.Link link : field.links) {
			// Only the first place the link string appears is styled; a null or empty string, or
			// one not in the title, is skipped.
			int start = link.string == null || link.string.isEmpty() ? -1 : text.toString().indexOf(link.string);
			if (start < 0) {
				continue;
			}
			Object span = "http://bold".equals(link.url) ? new android.text.style.StyleSpan(android.graphics.Typeface.BOLD)
					: new com.gardafen.members.sdk.views.LinkSpan(color) {
						@Override
						public void onClick(android.view.View widget) {
							callbacks.showMessage(link.url);
						}
					};
			// The span covers the link string's length from where it was found.
			text.setSpan(span, start, start + link.string.length(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Set even when no link matched.
		view.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
		return text;
	}

	/** The text of an asset of the app. */
	public static String readAsset(Context context, String path) throws java.io.IOException {
		try (java.io.InputStream in = context.getAssets().open(path)) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies 4096-byte chunks until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			// Bytes are decoded only once the whole asset is read, so a character split across two
			// chunks stays whole.
			return out.toString("UTF-8");
		}
	}

	/**
	 * A date and time sent as "yyyy-MM-dd'T'HH:mm:ss" (or with a space) written out in full, such as
	 * "Monday, January 2, 2026 at 3:04 PM" (15:04 with use24Hours); text that is no such date gives the
	 * current value, else the text itself.
	 */
	public static String formatFullDate(String currentValue, String text, boolean use24Hours) {
		// The T form is tried first, then the space form; Locale.US keeps parsing independent of
		// the device's language.
		for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"}) {
			try {
				// Parsed and formatted in the device time zone, so the clock time shown is the one
				// sent. parse reads from the start and ignores trailing text such as a zone.
				java.util.Date date = new java.text.SimpleDateFormat(pattern, java.util.Locale.US).parse(text);
				// Day and month names follow the device locale.
				return new java.text.SimpleDateFormat(use24Hours ? "EEEE, MMMM d, yyyy 'at' HH:mm" : "EEEE, MMMM d, yyyy 'at' h:mm a",
						java.util.Locale.getDefault()).format(date);
			} catch (java.text.ParseException e) {
				// tried the next pattern
			}
		}
		// After both patterns fail: the current value when non-empty, else the text unchanged.
		return currentValue != null && !currentValue.isEmpty() ? currentValue : text;
	}

	/** An extra value that the field's definition carries under this key in its data; null when it has none. */
	public static Object getFieldExtra(com.gardafen.members.sdk.data.FormField field, String key) {
		// Same lookup as getFieldProperty: the field's data only, with no fallback to the screen
		// as in findValue.
		return field.data.get(key);
	}

	/** The focused view gives up its focus and the keyboard goes. */
	public static void clearFocus(android.app.Activity activity) {
		// With no focused view nothing happens, and the keyboard is left as it is.
		android.view.View focused = activity.getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
			((android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	/** The whole number a value reads as (its text, trimmed); -1 when it is none. */
	public static int parseInt(Object value) {
		if (value == null) {
			return -1;
		}
		try {
			// Reads any object's trimmed text: "12 " and Integer 12 give 12, "1.5" and "abc" give
			// -1, so a real -1 reads the same as none.
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A count limit from a hidden field's text ("2"); 0, no limit, when it sets none or is no number. */
	public static int parseLimit(String text) {
		// Negatives and failures both become 0: "-3" and "x" give 0, "2" gives 2.
		return Math.max(parseInt(text), 0);
	}

	/**
	 * The Piwik dimension id of a tracking key, "dimension4" or "4" giving 4; -1 when the key is
	 * not a dimension id.
	 */
	public static int parseTrackingId(String key) {
		// Only a leading "dimension" is removed: "dim4" and "dimension4a" give -1.
		String digits = key.startsWith("dimension") ? key.substring("dimension".length()) : key;
		try {
			return Integer.parseInt(digits);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The notice of a service in the foreground, on the given channel (the session notices are
	 * posted on it too).
	 */
	public static android.app.Notification buildForegroundNotification(Context context, String channelId) {
		// The channel is made first, with no custom sound, because on API 26+ a notification
		// posted to a missing channel is not shown.
		createNotificationChannel(context, channelId, null);
		return new androidx.core.app.NotificationCompat.Builder(context, channelId)
				.setSmallIcon(form.DrawableRes.notificationIcon)
				.setContentTitle(context.getString(form.StringResIds.appName))
				.build();
	}

	/**
	 * Creates the notification channel of that id, named after the app, on API 26+ when it is missing;
	 * given a sound, the channel plays it (there the channel's sound is the one played).
	 */
	public static void createNotificationChannel(Context context, String channelId, android.net.Uri sound) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			android.app.NotificationManager manager = context.getSystemService(android.app.NotificationManager.class);
			// An existing channel is left as it is, so a sound given later for the same id changes
			// nothing.
			if (manager.getNotificationChannel(channelId) == null) {
				android.app.NotificationChannel channel = new android.app.NotificationChannel(channelId,
						context.getString(form.StringResIds.appName), android.app.NotificationManager.IMPORTANCE_DEFAULT);
				if (sound != null) {
					// The sound's audio attributes mark it with the notification ringtone usage.
					channel.setSound(sound, new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
				}
				manager.createNotificationChannel(channel);
			}
		}
	}

	/** A value of the field's served data, null when absent. */
	public static Object getFieldProperty(com.gardafen.members.sdk.data.FormField field, String key) {
		return field.data.get(key);
	}

	/**
	 * Whether requests leave out the signed-in member's id: the current screen says so with
	 * TDScreenOptionOmitMemberId.
	 */
	public static boolean shouldOmitMemberId(com.gardafen.members.sdk.MainActivity activity) {
		screens.ScreenController current = activity.navigator == null ? null : activity.navigator.controller;
		// A missing navigator, controller or screen gives false.
		return current != null && current.formScreen != null && current.formScreen.params.contains("TDScreenOptionOmitMemberId");
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Under Android 11+ package visibility, a package this app cannot see also throws
			// NameNotFoundException and reads as not installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** "on", "off", or "unsupported" on a device without Bluetooth. */
	public static String getBluetoothServiceStatus() {
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? "unsupported" : adapter.isEnabled() ? "on" : "off";
	}

	/** "on" or "off": whether the device's location service is on. */
	public static String getLocationServiceStatus(Context context) {
		android.location.LocationManager manager = context.getSystemService(android.location.LocationManager.class);
		// A missing LocationManager reads as off.
		return manager != null && manager.isLocationEnabled() ? "on" : "off";
	}

	/** "granted" or "denied". */
	public static String getPermissionStatus(Context context, String permission) {
		// Any other result, also for an unknown permission name, reads as denied.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? "granted" : "denied";
	}

	/**
	 * Turns the request's "list.N.key" params (those under the prefix, or all when it is null) into
	 * list entries: params["list"] becomes a list whose N-th map holds key. Returns the same request.
	 */
	@SuppressWarnings("unchecked")
	public static api.ApiRequest normalizeRequest(api.ApiRequest request, String prefix) {
		// The shortest prefix followed by a dot, digits and a dot is the list name, the digits are
		// the index and the rest is the key: "items.2.name" gives items, 2, name.
		java.util.regex.Pattern indexed = java.util.regex.Pattern.compile("^(.+?)\\.(\\d+)\\.(.+)$");
		// A copy of the keys is walked because matching params are removed from the map in the
		// loop.
		for (String key : new java.util.ArrayList<>(request.params.keySet())) {
			java.util.regex.Matcher m = indexed.matcher(key);
			if ((prefix == null || key.startsWith(prefix)) && m.matches()) {
				Object list = request.params.get(m.group(1));
				// An ArrayList already under the list name is extended in place; any other value
				// there is replaced by a new list.
				java.util.ArrayList<java.util.HashMap<String, Object>> entries = list instanceof java.util.ArrayList ? (java.util.ArrayList<java.util.HashMap<String, Object>>) list : new java.util.ArrayList<>();
				int index = Integer.parseInt(m.group(2));
				// Missing positions are filled with empty maps: "items.2.name" alone gives [{},
				// {}, {name=...}].
				while (entries.size() <= index) {
					entries.add(new java.util.HashMap<>());
				}
				// The flat param leaves the map and its value moves into the entry.
				entries.get(index).put(m.group(3), request.params.remove(key));
				request.params.put(m.group(1), entries);
			}
		}
		return request;
	}

	/**
	 * A served date ("2024-05-01T10:00:00Z", "2024-05-01T10:00:00" in UTC, or "2024-05-01") as
	 * "May 1, 2024" in the time zone (the device's when empty or unknown); other text is returned
	 * as it is.
	 */
	public static String formatDate(String timeZone, String date) {
		return formatServedDate(timeZone, date, "MMM d, yyyy");
	}

	/** The same as formatDate, with the time: "May 1, 2024 10:00 AM". */
	public static String formatDateTime(String timeZoneId, String isoDateTime) {
		return formatServedDate(timeZoneId, isoDateTime, "MMM d, yyyy h:mm a");
	}

	private static String formatServedDate(String timeZone, String date, String pattern) {
		java.time.ZoneId zone;
		try {
			// A null, empty or unknown zone id falls back to the device zone.
			zone = timeZone == null || timeZone.isEmpty() ? java.time.ZoneId.systemDefault() : java.time.ZoneId.of(timeZone);
		} catch (java.time.DateTimeException e) {
			zone = java.time.ZoneId.systemDefault();
		}
		// Locale.US keeps English month names and AM/PM whatever the device language.
		java.time.format.DateTimeFormatter format = java.time.format.DateTimeFormatter.ofPattern(pattern, java.util.Locale.US);
		try {
			// Text with an offset or Z keeps its instant: "2024-05-01T10:00:00Z" in
			// America/New_York becomes "May 1, 2024 6:00 AM" with the time pattern.
			return java.time.OffsetDateTime.parse(date).atZoneSameInstant(zone).format(format);
		} catch (java.time.format.DateTimeParseException e) {
			try {
				// Text without an offset is taken as UTC before the zone change.
				return java.time.LocalDateTime.parse(date).atZone(java.time.ZoneOffset.UTC).withZoneSameInstant(zone).format(format);
			} catch (java.time.format.DateTimeParseException e2) {
				try {
					// A plain date starts at midnight in the target zone, so its day never shifts;
					// with the time pattern it shows 12:00 AM.
					return java.time.LocalDate.parse(date).atStartOfDay(zone).format(format);
				} catch (java.time.format.DateTimeParseException e3) {
					// Text none of the three parsers reads comes back unchanged.
					return date;
				}
			}
		}
	}

	// The device checks of the waiting room and the video visit.

	/** Whether every one of the permissions is granted. */
	public static boolean hasPermissions(com.gardafen.members.sdk.MainActivity activity, java.util.List<String> permissions) {
		for (String permission : permissions) {
			// Stops at the first permission not granted; an empty list gives true.
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static boolean isBluetoothEnabled() {
		return "on".equals(getBluetoothServiceStatus());
	}

	/** Whether the app runs pinned as a kiosk (lock task mode). */
	public static boolean isKiosk(com.gardafen.members.sdk.MainActivity activity) {
		// Both pinned and fully locked lock task modes count.
		return activity.getSystemService(android.app.ActivityManager.class).getLockTaskModeState()
				!= android.app.ActivityManager.LOCK_TASK_MODE_NONE;
	}

	/** The device has a network connection that is up. */
	public static boolean isNetworkAvailable(Context context) {
		android.net.ConnectivityManager manager = context.getSystemService(android.net.ConnectivityManager.class);
		// No active network, or no ConnectivityManager, reads as unavailable.
		android.net.NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
