/*
 * Holds the SDK's process-wide state as static fields (app context, current user, preferences,
 * typefaces, API client) and sends analytics through the Matomo tracker, called piwik here. Plain
 * events and screen views go through createPiwikRequest, which stacks fixed dimensions 2 to 4,
 * values from setDimension and the user's trackingData. Configured action, field and screen events
 * go through trackPiwikEvent, which reads a "piwikEvent" JSON block and keeps its dimension values
 * in eventDimensionValues across calls until a config clears them. getTracker builds the tracker
 * lazily from ApiClient.baseUrl. The preference helpers do nothing, or return the default, until
 * sharedPreferences and preferencesEditor are set.
 */
package com.gardafen.members.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;

import accessibility.AccessibilityHelper;

import api.ApiClient;
import api.ResponseEvent;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.UserData;
import com.gardafen.members.sdk.data.UserPreferences;

import form.Dimens;
import form.EventBus;
import form.IntegerResIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.matomo.sdk.Matomo;
import org.matomo.sdk.Tracker;
import org.matomo.sdk.TrackerBuilder;
import org.matomo.sdk.extra.TrackHelper;

import screens.ScreenController;

import ui.ActionTrigger;
import ui.AnalyticsConfig;
import app.ui.AppUtils;
import app.ui.FieldView;
import app.ui.LocationPermissionHandler;
import ui.PiwikEventConfig;
import ui.ScreenTrigger;
import app.ui.TdLog;

/**
 * Manages access to the SDK.
 */
public final class GardafenSdk {
	public static long lastActivityTime = -1;


	public static boolean rootDetected;

	public static Tracker piwikTracker;
	public static BaseSdkHelper baseHelper;
	public static AnalyticsConfig analyticsConfig;

	public static boolean isFirstRun = true;
	public static UserData currentUser;
	public static boolean isLoggedIn;
	public static UserPreferences userPreferences;
	public static SharedPreferences sharedPreferences;
	public static SharedPreferences.Editor preferencesEditor;
	/**
	 * Keyed by the source text; BaseSdkHelper.getLocalizedString uses the entry in place of that
	 * text before formatting.
	 */
	public static HashMap<String, String> stringOverrides = new HashMap<>();

	/**
	 * trackEvent, trackScreen and LogoutTimerAlarmService call update() on it, so it must be set
	 * before any of them run, or they throw NullPointerException.
	 */
	public static EventBus eventBus;

	static ResponseEvent serviceClient;

	public static String currentSessionId;
	public static ApiClient apiClientInstance;
	public static boolean isPushRegistered;
	private static GardafenSdk instance;

	/**
	 * Pixel size of Dimens.defaultSize; 0 means it has not been read yet, which getCachedDimension
	 * takes as the cue to refresh.
	 */
	private static int cachedDimensionSize;
	public static float cachedFontScale = -1;

	public static Context appContext;
	public static Typeface typefaceLight;
	public static Typeface typefaceLightItalic;
	public static Typeface typefaceRegular;
	public static Typeface typefaceItalic;
	public static Typeface typefaceMedium;
	public static Typeface typefaceMediumItalic;
	public static Typeface typefaceBold;
	public static Typeface typefaceBoldItalic;

	static Integer cachedDimensionValue;
	static int dimensionIndex;
	public static Integer dimensionIdOne;
	public static Integer dimensionIdTwo;
	public static Integer dimensionIdThree;
	public static Integer dimensionIdFour;
	public static Integer dimensionIdFive;

	public static boolean isTrackingEnabled;
	/** Debug views and actions are shown (five taps on the start-up screen's logo turn it on). */
	public static boolean debugEnabled;
	public static boolean isAnalyticsReady;
	/** The app's texts, localised (StringResources). */
	public static final app.util.StringResources localizer = app.util.StringResources.INSTANCE;
	public static int activeDimension = -1;
	public static View lastFocusedView;

	/**
	 * Filled by setDimension and added to every request built by createPiwikRequest; entries last
	 * for the life of the process.
	 */
	private static final Map<Integer, String> dimensionValues = new HashMap<>();
	/**
	 * Collects dimension values for configured events in trackPiwikEvent; each event sends every
	 * entry gathered so far, earlier events' included, until one whose config asks for clearing
	 * empties it.
	 */
	private static final Map<Integer, String> eventDimensionValues = new HashMap<>();
	public static float fontSizeScale;
	public static float displayDensity;

	public int value;

	/**
	 * Every construction replaces the stored instance, so getInstance returns the latest object
	 * built, not necessarily the first.
	 */
	public GardafenSdk() {
		instance = this;
	}

	public static GardafenSdk getInstance() {
		if (instance == null) {
			instance = new GardafenSdk();
		}

		return instance;
	}

	/**
	 * Returns 0 while no activity is current, because refreshDimensions then leaves the cache
	 * unchanged and the next call tries again.
	 */
	public static int getCachedDimension() {
		if (GardafenSdk.cachedDimensionSize == 0) {
			refreshDimensions();
		}

		return GardafenSdk.cachedDimensionSize;
	}

	/**
	 * Always returns true, whether or not there was an activity to read from.
	 */
	public static boolean refreshDimensions() {
		Activity activity = MainActivity.currentActivity;
		if (activity != null) {
			cachedDimensionSize = activity.getResources().getDimensionPixelSize(Dimens.defaultSize);
		}

		return true;
	}

	public static void trackActionEvent(FieldAction action, ActionTrigger
			trigger, ScreenController screenController) {
		if (action.data == null) {
			return;
		}

		JSONObject actionTracking = action.data.optJSONObject("actionTracking");

		if (actionTracking == null) {
			return;
		}

		// The trigger's key selects the config entry; its toString() only labels the log line.
		JSONObject piwikDimensionsObject = actionTracking.optJSONObject(trigger.getKey());
		trackPiwikEvent(piwikDimensionsObject, "actionTrigger", trigger.toString(), screenController.fieldViews);
	}

	/**
	 * Tracks an event of a field's view (named eventName, about value) as the "actionTracking" entry of
	 * that name in the field's action data says; nothing without one.
	 */
	public static void trackFieldEvent(FieldAction action, String eventName, String value, ScreenController screenController) {
		if (action == null || action.data == null) {
			return;
		}
		JSONObject actionTracking = action.data.optJSONObject("actionTracking");
		if (actionTracking == null) {
			return;
		}
		// For example, eventName "changed" with value "5" reads actionTracking.changed and logs
		// "fieldEvent: changed: 5".
		trackPiwikEvent(actionTracking.optJSONObject(eventName), "fieldEvent", eventName + ": " + value, screenController.fieldViews);
	}

	/**
	 * Sends queued hits now, building the tracker first if it does not exist yet.
	 */
	public static void flushTracker() {
		Tracker tracker = getTracker();

		if (tracker != null) {
			tracker.dispatch();
		}
	}

	/**
	 * Build dimensions string to be used on dimension three.
	 */
	public static String buildDimensionsString() {
		ArrayList<String> dimensionList = new ArrayList<>();
		// Geofencing is counted only when both the location-allowed and monitoring preferences are
		// true; both default to false while preferences are not loaded.
		boolean isAllowed = getBooleanPreference("pref_location_allowed", false);
		boolean isMonitoringEnabled = getBooleanPreference("pref_monitoring_location_enabled", false);

		if (isAllowed && isMonitoringEnabled) {
			dimensionList.add("geofencing");
		}

		if (GardafenSdk.currentUser != null && GardafenSdk.currentUser.hasBiometricsEnabled()) {
			dimensionList.add("fingerprint");
		}

		if (LocationPermissionHandler.hasFineLocationPermission(GardafenSdk.appContext)) {
			dimensionList.add("location");
		}

		if (rootDetected) {
			dimensionList.add("root");
		}

		if (isVoiceAssistantEnabled()) {
			dimensionList.add("voice_assistant");
		}

		// The font size is the scale divided by display density, formatted with two decimals in
		// the default locale, so 3.0 / 2.0 gives "font_size_1.50" (some locales use a comma as the
		// separator).
		dimensionList.add("font_size_" + String.format("%.2f", fontSizeScale / displayDensity));

		Collections.sort(dimensionList);

		// Sorting and then stripping the list brackets gives a string joined by comma and space,
		// for example "fingerprint, font_size_1.50, root".
		return dimensionList.toString().replace("[", "").replace("]", "");
	}

	/**
	 * Get piwik visitor id.
	 */
	public static String getVisitorId() {
		// Null when the tracker could not be built.
		Tracker tracker = getTracker();
		return tracker != null ? tracker.getVisitorId() : null;
	}

	/**
	 * Get piwik tracker, creating it on first use.
	 */
	private static synchronized Tracker getTracker() {

		// The method is synchronized, so concurrent first calls build only one tracker; after a
		// failure piwikTracker stays null and the next call tries again.
		if (piwikTracker != null) {
			return piwikTracker;
		}

		try {
			String trackingUrl = ApiClient.baseUrl;

			// A base ending in "/api" becomes ".../api/piwik/piwik.php"; a base that already ends
			// in "/" gets no second slash.
			if (!trackingUrl.endsWith("/")) {
				trackingUrl += "/";
			}

			trackingUrl += "piwik/piwik.php";

			int siteId = appContext.getResources().getInteger(IntegerResIds.piwikSiteId);
			TdLog.logInfo(GardafenSdk.class, "setting piwik , url:" + trackingUrl + " ,siteId: " + siteId);
			piwikTracker = new TrackerBuilder(trackingUrl, siteId, "Android Tracker").build(Matomo.getInstance(appContext));

			return piwikTracker;
		} catch (Exception e) {
			TdLog.logError(GardafenSdk.class, "Piwik url is malformed: " + e);
			return null;
		}
	}

	public static boolean isVoiceAssistantEnabled() {
		// Without an app context it reports false instead of asking AccessibilityHelper.
		if (appContext == null) return false;

		return AccessibilityHelper.isAccessibilityEnabled(appContext);
	}


	/**
	 * Loads all the typefaces defined and caches them
	 */
	public static void loadTypefaces() {
		// Each face is loaded only while its field is null, so repeat calls reuse the cached
		// faces; appContext must be set before the first call.
		if (typefaceLight == null) {
			typefaceLight = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light.ttf");
		}

		if (typefaceLightItalic == null) {
			typefaceLightItalic = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Light Italic.ttf");
		}

		if (typefaceRegular == null) {
			typefaceRegular = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra.ttf");
		}

		if (typefaceItalic == null) {
			typefaceItalic = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Italic.ttf");
		}

		if (typefaceMedium == null) {
			typefaceMedium = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium.ttf");
		}

		if (typefaceMediumItalic == null) {
			typefaceMediumItalic = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Medium Italic.ttf");
		}

		if (typefaceBold == null) {
			typefaceBold = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold.ttf");
		}

		if (typefaceBoldItalic == null) {
			typefaceBoldItalic = Typeface.createFromAsset(appContext.getAssets(),
					"gardafen_sdk/fonts/Effra Family/Dalton Maag - Effra Bold Italic.ttf");
		}
	}

	/**
	 * Remove key from preferences, it triggers saving to the file.
	 */
	public static void removePreference(String key) {
		// With no editor the key is silently kept; commit() writes to disk synchronously.
		if (preferencesEditor == null) return;

		preferencesEditor.remove(key).commit();
	}

	public static void trackScreenEvent(FormScreen formScreen, ScreenTrigger screenTrigger,
										ScreenController screenController) {
		Object screenTracking = AppUtils.getScreenConfig(formScreen, "screenTracking");

		if (!(screenTracking instanceof JSONObject)) {
			return;
		}

		JSONObject piwikDimensionsObject = ((JSONObject) screenTracking).optJSONObject(screenTrigger.getKey());
		trackPiwikEvent(piwikDimensionsObject, "screenTrigger", screenTrigger.toString(), screenController.fieldViews);
	}

	/**
	 * Set preference with key and float value in preferences.
	 */
	public static void setFloatPreference(String key, float value) {
		// Like the other setters, this does nothing without an editor and commits synchronously.
		if (preferencesEditor == null) return;

		preferencesEditor.putFloat(key, value).commit();
	}

	/**
	 * Set preference with key and long value in preferences.
	 */
	public static void setLongPreference(String key, long value) {
		if (preferencesEditor == null) return;

		preferencesEditor.putLong(key, value).commit();
	}

	/**
	 * Set preference with key and string value in preferences.
	 */
	public static void setStringPreference(String key, String value) {
		if (preferencesEditor == null) return;

		preferencesEditor.putString(key, value).commit();
	}

	/**
	 * Set preference with key and boolean value in preferences.
	 */
	public static void setBooleanPreference(String key, boolean value) {
		if (preferencesEditor == null) return;

		preferencesEditor.putBoolean(key, value).commit();
	}

	/**
	 * trackingData is a JSON string whose keys AppUtils.parseTrackingId turns into dimension ids.
	 * Keys that give -1 and null values are skipped. On a JSON error the dimensions added so far
	 * stay on the request and no more are added, with no error raised.
	 */
	private static void addTrackingData(TrackHelper request) {

		if (currentUser == null || currentUser.trackingData == null) {
			return;
		}

		try {
			JSONObject rawJson = new JSONObject(currentUser.trackingData);
			Iterator<String> it = rawJson.keys();

			while (it.hasNext()) {
				String key = it.next();
				int parsedKey = AppUtils.parseTrackingId(key);

				Object dimensionValue = rawJson.opt(key);

				if (parsedKey == -1 || dimensionValue == null) {
					continue;
				}

				request.dimension(parsedKey, dimensionValue.toString());
			}
		} catch (Exception e) {
			// ignore
		}
	}

	private static TrackHelper createPiwikRequest() {
		// The fixed dimensions are 2 (platform), 3 (feature flags from buildDimensionsString) and
		// 4 (package name); setDimension values and then user tracking data are applied after
		// them, in that order.
		TrackHelper request = TrackHelper.track()
				.dimension(2, "android")
				.dimension(3, buildDimensionsString())
				.dimension(4, appContext.getPackageName());

		for (int key : dimensionValues.keySet()) {
			request.dimension(key, dimensionValues.get(key));
		}

		addTrackingData(request);

		return request;
	}

	/**
	 * Execute piwik event track
	 */
	static void trackEvent(String eventName, String category, String label) {
		// The event bus is updated even when no tracker can be built.
		eventBus.update();

		Tracker tracker = getTracker();

		if (tracker != null) {
			TrackHelper request = createPiwikRequest();
			request.event(category, eventName).name(label).with(tracker);
		}
	}

	/**
	 * Each configured dimension takes its fixed value when that is non-empty, otherwise the
	 * current value of the FieldView whose id it names. If the field is missing, is not a
	 * FieldView or has a null value, any earlier value of that dimension is left in place.
	 */
	private static void trackPiwikEvent(JSONObject piwikDimensionsObject, String sourceName, String eventId, HashMap<String, View> uiFields) {

		if (piwikDimensionsObject == null) {
			return;
		}
		JSONObject piwikObject = piwikDimensionsObject.optJSONObject("piwikEvent");

		if (piwikObject == null) {
			return;
		}

		PiwikEventConfig piwikEvent = PiwikEventConfig.parser.fromJson(piwikObject);
		String eventConfig = String.valueOf(piwikEvent);
		TdLog.logInfo(GardafenSdk.class, sourceName + ": " + eventId + ", event: " + eventConfig);
		TrackHelper request = TrackHelper.track();
		// The tracker is fetched only after parsing and logging, so a config is logged even when
		// nothing is sent.
		Tracker tracker = getTracker();

		if (tracker == null) {
			return;
		}

		for (PiwikEventConfig.Dimension dimension : piwikEvent.getDimensions()) {
			if (!dimension.getValue().isEmpty()) {
				eventDimensionValues.put(dimension.getDimensionId(), dimension.getValue());
				TdLog.logInfo(GardafenSdk.class, "piwik event. Setting event value dimension id: " + dimension.getDimensionId() + ", value: " + dimension.getValue());
				continue;
			}

			if (!dimension.getFieldId().isEmpty()) {
				View field = uiFields.get(dimension.getFieldId());

				if (field instanceof FieldView) {
					Object fieldValue = ((FieldView) field).getFieldValue();

					if (fieldValue != null) {
						eventDimensionValues.put(dimension.getDimensionId(), fieldValue.toString());
						TdLog.logInfo(GardafenSdk.class, "piwik event. Setting event fieldValue dimension id: " + dimension.getDimensionId() + ", value: " + fieldValue.toString());
					}
				}
			}
		}

		for (int key : eventDimensionValues.keySet()) {
			request.dimension(key, eventDimensionValues.get(key));
		}

		request.event(piwikEvent.getCategory(), piwikEvent.getAction()).name(piwikEvent.getLabel()).with(tracker);

		// For example, if one event sets dimension 7 without clearing, the next event that sets
		// dimension 8 sends both 7 and 8.
		if (piwikEvent.shouldClearDimensions()) {
			eventDimensionValues.clear();
		}
	}

	/**
	 * Execute piwik screen track
	 */
	static void trackScreen(String screenName) {
		eventBus.update();

		Tracker tracker = getTracker();

		if (tracker != null) {
			TrackHelper request = createPiwikRequest();
			request.screen(screenName).with(tracker);
		}
	}

	/**
	 * Get application context for the app using this SDK.
	 */
	public static Context getContext() {
		return appContext;
	}

	/**
	 * Get float value with key from preferences.
	 */
	public static float getFloatPreference(String key, float defValue) {
		// Each getter returns defValue until sharedPreferences is set.
		return sharedPreferences != null ? sharedPreferences.getFloat(key, defValue) : defValue;
	}

	/**
	 * Get long value with key from preferences.
	 */
	public static long getLongPreference(String key, long defValue) {
		return sharedPreferences != null ? sharedPreferences.getLong(key, defValue) : defValue;
	}

	/**
	 * Get string value with key from preferences.
	 */
	public static String getStringPreference(String key, String defValue) {
		return sharedPreferences != null ? sharedPreferences.getString(key, defValue) : defValue;
	}

	/**
	 * Get boolean value with key from preferences.
	 */
	public static boolean getBooleanPreference(String key, boolean defValue) {
		return sharedPreferences != null ? sharedPreferences.getBoolean(key, defValue) : defValue;
	}

	/**
	 * Set custom dimension value.
	 *
	 * @param index specific index id
	 * @param name  dimension value
	 */
	public static void setDimension(int index, String name) {
		// Replaces any earlier value for the index; the value rides on every later event and
		// screen request, and no method in this class removes it.
		dimensionValues.put(index, name);
	}
}
