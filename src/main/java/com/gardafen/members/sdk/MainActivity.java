package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Pair;
import android.widget.FrameLayout;

import com.activeandroid.ActiveAndroid;

import org.json.JSONArray;

import api.ApiClient;
import app.ui.ErrorMessages;
import app.ui.TdLog;
import com.gardafen.members.sdk.data.FormScreen;
import form.EventBus;
import form.R;
import screens.Navigator;
import screens.ScreenController;
import screens.ScreenFactory;

/**
 * The app's activity: starts the SDK, loads the screen definitions from the server and shows the
 * first one.
 */
public class MainActivity extends ActivityBase {
	public static final ScreenFactory screenFactory = new ScreenFactory();
	public static Activity currentActivity;
	public static MainActivity activeInstance;
	public static boolean isInForeground;

	public Navigator navigator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout container = new FrameLayout(this);
		setContentView(container);
		navigator = new Navigator(this, container);
		activeInstance = this;
		currentActivity = this;
		startSdk();
		new Thread(this::loadScreens, "loadScreens").start();
	}

	private void startSdk() {
		GardafenSdk.appContext = getApplicationContext();
		ActiveAndroid.initialize(GardafenSdk.appContext);
		GardafenSdk.sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		GardafenSdk.preferencesEditor = GardafenSdk.sharedPreferences.edit();
		if (GardafenSdk.baseHelper == null) {
			GardafenSdk.baseHelper = new BaseSdkHelper();
		}
		if (GardafenSdk.eventBus == null) {
			GardafenSdk.eventBus = new EventBus();
		}
		GardafenSdk.eventBus.update();
		GardafenSdk.displayDensity = getResources().getDisplayMetrics().density;
		GardafenSdk.fontSizeScale = getResources().getDisplayMetrics().scaledDensity;
		GardafenSdk.loadTypefaces();
		GardafenSdk.apiClientInstance = ApiClient.getInstance(this, getString(R.string.api_request_token));
		GardafenSdk.baseHelper.onActivityReady(this);
	}

	/**
	 * Fetches the served screen definitions, then shows the first.
	 */
	private void loadScreens() {
		Pair<Boolean, ?> result = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.GET, "screens", null, false);
		runOnUiThread(() -> {
			if (!result.first || !(result.second instanceof JSONArray)) {
				TdLog.logError(this, "loadScreens failed: " + result.second);
				showErrorMessage(ErrorMessages.generic());
				return;
			}
			GardafenSdk.eventBus.setScreens((JSONArray) result.second);
			ScreenController first = FormScreen.loadScreenByName(this, GardafenSdk.eventBus.firstScreenName());
			if (first != null) {
				navigator.showScreen(first, false, null, null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
		currentActivity = this;
	}

	@Override
	protected void onPause() {
		isInForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (currentActivity == this) {
			currentActivity = null;
		}
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (navigator.canGoBack()) {
			navigator.goBack();
		} else {
			super.onBackPressed();
		}
	}

	public void showErrorMessage(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The server's certificate did not match a pin: the user is told the connection is not safe.
	 */
	public void onSslPinningFailure() {
		runOnUiThread(() -> showErrorMessage(GardafenSdk.baseHelper.getLocalizedString("The connection to the server could not be verified.")));
	}
}
