/*
 * Hosts every screen. onCreate sets up the SDK singletons, registers for the session-timer
 * broadcasts and shows a start-up screen built in code. It then fetches the screen definitions on
 * a worker thread and handles the result back on the main thread. A Navigator holds the screen
 * stack and receives lifecycle and Back events. The activity also owns the single current dialog,
 * the session alarms restarted on every touch, the in-call window state, and single-slot listeners
 * for permission and activity results. Static fields expose the live instance, the foreground flag
 * and whether the menu is available to the rest of the app.
 */
package com.gardafen.members.sdk;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.activeandroid.ActiveAndroid;

import org.json.JSONArray;

import api.ApiClient;
import app.ui.ErrorMessages;
import app.ui.TdLog;
import com.gardafen.members.base.utils.timers.LogoutAlarmReceiver;
import com.gardafen.members.base.utils.timers.WarningAlarmReceiver;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.data.UserData;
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
	/**
	 * One factory for the whole process, shared by every instance.
	 */
	public static final ScreenFactory screenFactory = new ScreenFactory();
	/**
	 * currentActivity and activeInstance are set in onCreate (currentActivity also in onResume).
	 * onDestroy clears them only while they still point at this instance, so an older instance
	 * being destroyed never clears a newer one.
	 */
	public static Activity currentActivity;
	public static MainActivity activeInstance;
	/**
	 * True between onResume and onPause.
	 */
	public static boolean isInForeground;
	/** The device has the biometric prompt (API 28+) that biometric sign-in needs. */
	public static boolean biometricsSupported = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;

	public Navigator navigator;
	/** Asks for the location permission for a screen and tells it the outcome. */
	public app.ui.LocationPermissionHandler locationHandler = new app.ui.LocationPermissionHandler(this);
	/** Whether the app may use the device's location (the permission, as of the last resume or answer). */
	public boolean locationAllowed;
	/** Keeps the device's location while screens need it (setEnabled). */
	public final location.LocationTracker locationMonitor = new location.LocationTracker();
	/** The device's biometric sign-in (its kinds are sent with requests). */
	public final biometrics.BiometricHelper biometricHelper = new biometrics.BiometricHelper(this);
	/** The dialog shown now (createReportDialog), closed by dismissDialog. */
	private Dialog currentDialog;
	/** The attachment picker's dialog, or the permission prompt it waits on, is up. */
	public boolean isAttachmentDialogShown;
	/** An activity started for a result (camera, gallery, documents) has not answered yet. */
	public boolean awaitingActivityResult;
	/**
	 * This class's own main-looper handler, separate from the base class's uiHandler.
	 */
	private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

	/**
	 * The session timer's services hand their alarms on here: a warning a minute before the end,
	 * then the logout.
	 */
	private final BroadcastReceiver sessionTimerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered for these two actions only, so anything other than logout
			// is the warning.
			if ("logout_timer_intent".equals(intent.getAction())) {
				onSessionTimeout();
			} else {
				showErrorMessage(GardafenSdk.baseHelper.getLocalizedString("Your session will end in one minute."));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before main_view and the content root can be found.
		setContentView(R.layout.main_activity);
		FrameLayout container = findViewById(R.id.main_view);
		// The same frame serves as both mainView and barLayout.
		mainView = container;
		barLayout = container;
		// The navigator must exist before the start-up screen is shown below.
		navigator = new Navigator(this, container);
		menuDrawer = new app.ui.MenuDrawer(this, findViewById(android.R.id.content));
		activeInstance = this;
		currentActivity = this;
		// The SDK, including the API client that loadScreens uses, is set up before the load
		// thread starts.
		startSdk();
		IntentFilter sessionTimerActions = new IntentFilter("logout_timer_intent");
		sessionTimerActions.addAction("warning_timer_intent");
		// Local broadcasts reach only this process; onDestroy unregisters the receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(sessionTimerReceiver, sessionTimerActions);
		// The start-up screen shows at once, so something is on screen while the definitions load.
		navigator.showScreen(blockingScreen(), false, null, null);
		// The fetch is a blocking network call, so it runs off the main thread.
		new Thread(this::loadScreens, "loadScreens").start();
	}

	/**
	 * The start-up screen (wait text, spinner, "Try Again") shown while the screen definitions load:
	 * built here, since no served definition can be had before they are.
	 */
	private ScreenController blockingScreen() {
		// Each pair is a field's name and its type; the fields get no other data.
		ScreenController screen = new app.screens.BlockingViewController();
		screen.formScreen = new FormScreen();
		screen.formScreen.name = "AppInit";
		for (String[] nameAndType : new String[][] {{"statusMessage", "TDTextView"}, {"spinner", "SpinnerField"}, {"retryButton", "RetryButton"}}) {
			com.gardafen.members.sdk.data.FormField field = new com.gardafen.members.sdk.data.FormField();
			field.name = nameAndType[0];
			field.type = nameAndType[1];
			screen.formScreen.fields.add(field);
		}
		return screen;
	}

	private void startSdk() {
		GardafenSdk.appContext = getApplicationContext();
		ActiveAndroid.initialize(GardafenSdk.appContext);
		// The preferences file is named after the package plus "_preferences"; one editor is kept
		// for all writes.
		GardafenSdk.sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);
		GardafenSdk.preferencesEditor = GardafenSdk.sharedPreferences.edit();
		// The helper, event bus and analytics config are created only when unset, so a recreated
		// activity in the same process keeps the ones already there.
		if (GardafenSdk.baseHelper == null) {
			GardafenSdk.baseHelper = new BaseSdkHelper();
		}
		if (GardafenSdk.eventBus == null) {
			GardafenSdk.eventBus = new EventBus();
		}
		if (GardafenSdk.analyticsConfig == null) {
			GardafenSdk.analyticsConfig = new ui.AnalyticsConfig();
		}
		GardafenSdk.eventBus.update();
		// Both values come from this activity's resources: density for dp conversion, and
		// scaledDensity, which also carries the user's font scale.
		GardafenSdk.displayDensity = getResources().getDisplayMetrics().density;
		GardafenSdk.fontSizeScale = getResources().getDisplayMetrics().scaledDensity;
		GardafenSdk.loadTypefaces();
		app.palette.PaletteManager.init(new datasource.PaletteDataSource());
		// The client is built with the request token from the app's resources.
		GardafenSdk.apiClientInstance = ApiClient.getInstance(this, getString(R.string.api_request_token));
		// Called last, once every shared field above is set.
		GardafenSdk.baseHelper.onActivityReady(this);
	}

	/**
	 * Fetches the served screen definitions, then shows the first.
	 */
	private void loadScreens() {
		// Runs on the worker thread; the call blocks until the server answers or the request
		// fails.
		Pair<Boolean, ?> result = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.GET, "screens", null, false);
		// Everything after the fetch touches views and the navigator, so it goes back to the main
		// thread.
		runOnUiThread(() -> {
			// A failed call and a body that is not a JSON array both count as failure.
			if (!result.first || !(result.second instanceof JSONArray)) {
				TdLog.logError(this, "loadScreens failed: " + result.second);
				// The status lets the start-up screen report either a server error or a lost
				// connection, chosen by the network check at this moment.
				GardafenSdk.analyticsConfig.setValue(app.ui.AppUtils.isNetworkAvailable(this) ? app.ui.AppStartup.AppStartupStatus.APP_STARTUP_STATUS_ERROR : app.ui.AppStartup.AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION);
				// The start-up screen shows the failure itself, so the error dialog appears only
				// when another screen is on top, such as after refreshScreens.
				if (!(navigator.controller instanceof app.screens.BlockingViewController)) {
					showErrorMessage(ErrorMessages.generic());
				}
				return;
			}
			// Order matters: the screens must be in the event bus before the menu or the first
			// screen is looked up by name.
			GardafenSdk.eventBus.setScreens((JSONArray) result.second);
			loadMenu();
			// READY is set only after the screens and the menu are in place.
			GardafenSdk.analyticsConfig.setValue(app.ui.AppStartup.AppStartupStatus.APP_STARTUP_STATUS_READY);
			// While the start-up screen is up it stays, and onInitializationComplete swaps in the
			// first screen later. Otherwise, as after refreshScreens, the first screen is shown
			// now.
			if (navigator.controller instanceof app.screens.BlockingViewController) {
				return;
			}
			ScreenController first = FormScreen.loadScreenByName(this, GardafenSdk.eventBus.firstScreenName());
			// When no first screen can be loaded, the current screen stays.
			if (first != null) {
				navigator.showScreen(first, false, null, null);
			}
		});
	}

	/**
	 * The served screen "Menu", when there is one, fills the side menu and enables it.
	 */
	private void loadMenu() {
		ScreenController menu = FormScreen.loadScreenByName(this, "Menu");
		// Anything other than a menu controller, including null, leaves the menu disabled. The
		// flag is static, so its value holds across instances.
		menuEnabled = menu instanceof app.screens.MenuController;
		if (menuEnabled) {
			((app.screens.MenuController) menu).attach(this, menuDrawer);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInForeground = true;
		currentActivity = this;
		menuDrawer.notifyRefresh();
		// Read again on every resume, since the permission can change in system settings while the
		// app is away.
		locationAllowed = app.ui.LocationPermissionHandler.hasFineLocationPermission(this);
		if (navigator.controller != null) {
			navigator.controller.onResume();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (navigator.controller != null) {
			navigator.controller.onScreenLowMemory();
		}
	}

	@Override
	protected void onPause() {
		isInForeground = false;
		// While ignoreLifecycle is set the screen is not paused, though isInForeground still
		// becomes false.
		if (navigator.controller != null && !ignoreLifecycle) {
			navigator.controller.onPause();
		}
		super.onPause();
	}

	/**
	 * Each touch restarts a signed-in user's session timer.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Every touch anywhere in the activity pushes the logout back.
		restartSessionTimer();
	}

	/**
	 * Sets the session's alarms from now: the logout after session_timeout_minutes, the warning a
	 * minute before. Setting an alarm again replaces the one set before.
	 */
	public void restartSessionTimer() {
		// Without a signed-in user no alarm is set, and alarms set earlier are left as they are.
		if (GardafenSdk.currentUser == null) {
			return;
		}
		AlarmManager alarmManager = getSystemService(AlarmManager.class);
		// With session_timeout_minutes at 15, the logout falls 900000 ms from now and the warning
		// 840000 ms from now. RTC_WAKEUP counts in wall-clock time and wakes the device.
		long logoutAt = System.currentTimeMillis() + getResources().getInteger(R.integer.session_timeout_minutes) * 60000L;
		alarmManager.set(AlarmManager.RTC_WAKEUP, logoutAt - 60000L, sessionAlarm(WarningAlarmReceiver.class));
		// Each receiver has its own PendingIntent, so setting one alarm never cancels the other.
		alarmManager.set(AlarmManager.RTC_WAKEUP, logoutAt, sessionAlarm(LogoutAlarmReceiver.class));
	}

	private PendingIntent sessionAlarm(Class<?> receiver) {
		// Request code 0 with an explicit receiver intent yields the same PendingIntent each time,
		// and FLAG_UPDATE_CURRENT reuses it. AlarmManager therefore replaces the previous alarm
		// for that receiver instead of adding another.
		return PendingIntent.getBroadcast(this, 0, new Intent(this, receiver), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * The session ended while the app is alive: the user is signed out and the first screen shows.
	 */
	private void onSessionTimeout() {
		// Signs out through UserData first, then shows the first screen; when that screen cannot
		// be loaded, the current one stays.
		UserData.logOutBackgroundTasks();
		ScreenController first = FormScreen.loadScreenByName(this, GardafenSdk.eventBus.firstScreenName());
		if (first != null) {
			navigator.showScreen(first, false, null, null);
		}
	}

	@Override
	protected void onDestroy() {
		// Every screen in the stack is detached, not only the top one.
		for (ScreenController screen : navigator.screens) {
			screen.onDetach();
		}
		connectorRegistry.releaseAll();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sessionTimerReceiver);
		if (currentActivity == this) {
			currentActivity = null;
		}
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		if (navigator.controller != null) {
			navigator.controller.onViewStopped();
		}
		// Gone to the background: the queued analytics hits are sent (a network call, so off the main thread).
		new Thread(GardafenSdk::flushTracker, "flushTracker").start();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// When a modal navigator is open it owns the visible screen, so its controller is asked
		// first.
		ScreenController top = navigator.modalNavigator() != null ? navigator.modalNavigator().controller : navigator.controller;
		// A screen that returns false has handled Back itself, and nothing more happens.
		if (top != null && !top.onBackPressed()) {
			return;
		}
		if (navigator.modalNavigator() != null) {
			navigator.modalNavigator().goBack();
		} else if (navigator.canGoBack()) {
			navigator.goBack();
		} else {
			// At the root with no modal open, the framework's default runs, which finishes the
			// activity.
			super.onBackPressed();
		}
	}

	public void showErrorMessage(String message) {
		// Replaces the base class version with a framework AlertDialog; OK only closes it.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * The report-a-problem dialog (a title, the email options, a cancel button); it becomes the
	 * current dialog, which the caller shows.
	 */
	public Dialog createReportDialog() {
		// Closes whatever dialog is open, the attachment dialog included, so only one dialog is
		// current at a time. The new dialog comes back unshown, for the caller to fill.
		dismissDialog();
		currentDialog = new Dialog(this);
		currentDialog.setContentView(R.layout.report_dialog);
		return currentDialog;
	}

	/**
	 * The options dialog (a title, a radio group of options, a cancel button); it becomes the
	 * current dialog, which the caller shows.
	 */
	public Dialog createOptionsDialog() {
		dismissDialog();
		currentDialog = new Dialog(this);
		currentDialog.setContentView(R.layout.options_dialog);
		return currentDialog;
	}

	/**
	 * The choice dialog (a title, hidden until set, a message, a radio group of options, cancel
	 * and a confirm button, hidden until shown); it becomes the current dialog, which the caller shows.
	 */
	public Dialog createDialog() {
		dismissDialog();
		currentDialog = new Dialog(this);
		currentDialog.setContentView(R.layout.choice_dialog);
		return currentDialog;
	}

	/** A field left its error state: screen readers hear it. */
	public void onErrorStatusCleared() {
		// Announced from the decor view, so screen readers speak it wherever focus is.
		getWindow().getDecorView().announceForAccessibility(GardafenSdk.baseHelper.getLocalizedString("Error cleared"));
	}

	/** The screen lays its views out again (a field changed its size). */
	public void refreshLayout() {
		android.view.View content = findViewById(android.R.id.content);
		if (content != null) {
			content.requestLayout();
		}
	}

	/** A dimension resource in whole pixels. */
	public int getDimensionPx(int id) {
		return getResources().getDimensionPixelSize(id);
	}

	public int getDimensionPixel(int id) {
		return getDimensionPx(id);
	}

	/** Closes the current dialog, if one is open. */
	public void dismissDialog() {
		// The base call closes the attachment dialog first, then this class closes its own.
		super.dismissDialog();
		if (currentDialog != null) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// super forwards the result to the callback set in the base class. The location handler
		// then receives every result with its request code, and permissionPending is cleared on
		// any result.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		locationHandler.onPermissionResult(requestCode, grantResults);
		permissionPending = false;
	}

	/** Runs posted work on the main thread. */
	public android.os.Handler getHandler() {
		return handler;
	}

	// The side menu.

	/** The side menu over the screens (layout main_activity), filled by the served screen "Menu". */
	public app.ui.MenuDrawer menuDrawer;
	/** The screens' frame, hidden from screen readers while the menu is open. */
	public android.view.ViewGroup mainView;
	/** The server defines a menu: it may be opened. */
	public static boolean menuEnabled;

	/** What runs once an animation is over. */
	public interface OnDoneCallback {
		void run();
	}

	/** Hides the soft keyboard of the focused view, if any. */
	public void hideKeyboard() {
		android.view.View focus = getCurrentFocus();
		if (focus != null) {
			((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Before another screen shows: the keyboard and any open dialog of this one close. */
	public void prepareForNavigation() {
		hideKeyboard();
		dismissDialog();
	}

	/** Starts the app again: the screen definitions are loaded anew (a start-up screen hears the status). */
	public void startInitialization() {
		// The status is set before the reload starts, so the start-up screen can show that loading
		// is under way.
		GardafenSdk.analyticsConfig.setValue(app.ui.AppStartup.AppStartupStatus.APP_STARTUP_STATUS_IN_PROGRESS);
		refreshScreens();
	}

	/** The start-up screen is done: the first served screen takes its place. */
	public void onInitializationComplete() {
		// Does nothing unless the start-up screen is on top, and nothing when the first screen
		// cannot be loaded.
		if (navigator.controller instanceof app.screens.BlockingViewController) {
			ScreenController first = FormScreen.loadScreenByName(this, GardafenSdk.eventBus.firstScreenName());
			if (first != null) {
				navigator.replaceScreen(first);
			}
		}
	}

	/** Loads the screen definitions from the server again (after a server switch), then shows the first. */
	public void refreshScreens() {
		// Starts a new worker thread on every call, so two calls in a row run two loads.
		new Thread(this::loadScreens, "loadScreens").start();
	}

	/** Hides the loading indicator over the screens. */
	public void dismissLoading() {
		navigator.setLoading(false);
	}

	/**
	 * An on-demand consult was started for this id: it becomes the current consult (pref_consult_id,
	 * -1 when the id is no number) that the video visit reads.
	 */
	public void startOnDemandConsult(String consultId) {
		long id;
		try {
			// Whitespace is trimmed first: " 42 " gives 42, and "abc" gives -1.
			id = Long.parseLong(consultId.trim());
		} catch (NumberFormatException e) {
			id = -1;
		}
		GardafenSdk.setLongPreference("pref_consult_id", id);
	}

	/**
	 * The server's certificate did not match a pin: the user is told the connection is not safe.
	 */
	public void onSslPinningFailure() {
		// Posted to the main thread, so the failure can be reported from a network thread.
		runOnUiThread(() -> showErrorMessage(GardafenSdk.baseHelper.getLocalizedString("The connection to the server could not be verified.")));
	}

	// What the waiting room and the video visit ask of the host.

	/** Receives the result of an activity started for a screen. */
	public interface ActivityResultListener {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/** The screens' frame under the app's bar (its top margin makes room for the bar). */
	public android.view.View barLayout;
	/** The screen whose video call is on, null when none is. */
	public ScreenController activeCall;

	/** A video call starts on the current screen: it becomes the active call, the screen stays on. */
	public void startVideoCall() {
		// The call is tied to whichever screen is on top when it starts.
		activeCall = navigator.controller;
		setInCall(true);
	}

	/** While in a call the screen does not turn off and the session timers are paused. */
	public void setInCall(boolean inCall) {
		// isPaused is static in ActivityBase, so the pause holds for every activity.
		isPaused = inCall;
		if (inCall) {
			// FLAG_KEEP_SCREEN_ON works only while this window is visible, and it is cleared when
			// the call ends.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/** No call is on any more. */
	public void resetCallState() {
		activeCall = null;
		setInCall(false);
	}

	/** A screen's named dialog: its fields, acting through the screen, in a dialog. */
	public Dialog showFormDialog(ScreenController controller, com.gardafen.members.sdk.data.FieldStatus fieldStatus) {
		dismissDialog();
		android.widget.LinearLayout column = new android.widget.LinearLayout(this);
		column.setOrientation(android.widget.LinearLayout.VERTICAL);
		for (com.gardafen.members.sdk.data.FormField field : fieldStatus.getFields()) {
			// Passing the current child count appends each field's view in the order of the
			// status's fields.
			controller.addDefaultFieldView(column, column.getChildCount(), field);
		}
		currentDialog = new Dialog(this);
		currentDialog.setContentView(column);
		// A non-blocking dialog leaves the screen behind it usable; one with a duration goes by itself.
		if (app.util.DialogOptionsKt.isNonBlocking(fieldStatus)) {
			// NOT_TOUCH_MODAL lets touches outside the dialog reach the screen behind, and no dim
			// is drawn over that screen.
			currentDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			currentDialog.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		Long duration = app.util.DialogOptionsKt.parseAutoDismissDuration(fieldStatus);
		if (duration != null) {
			// The method reference binds this dialog now, so a dialog that later becomes current
			// is not the one dismissed. postDelayed counts the duration in milliseconds.
			column.postDelayed(currentDialog::dismiss, duration);
		}
		currentDialog.show();
		return currentDialog;
	}

	/** Set while a permission request of a screen waits for the user. */
	public boolean permissionPending;
	/** The user chose to leave the current visit. */
	public boolean leaving;
	/** A screen that asks for device services is showing. */
	public boolean serviceScreenActive;
	private ActivityResultListener activityResultListener;
	private final comm.ConnectorRegistry connectorRegistry = new comm.ConnectorRegistry();

	/** Hears the results of the permission requests from now on (ActivityBase's callback). */
	public void setPermissionResultListener(app.ui.PermissionResultCallback listener) {
		setPermissionResultCallback(listener);
	}

	public boolean isPermissionRequestPending() {
		return permissionPending;
	}

	/** Hears the results of the activities started from now on. */
	public void setActivityResultListener(ActivityResultListener listener) {
		// One slot: a new listener replaces the old one, and null stops the forwarding.
		activityResultListener = listener;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded after the framework's handling, whatever the request code.
		if (activityResultListener != null) {
			activityResultListener.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** The waiting-room connectors, released when this activity goes. */
	public comm.ConnectorRegistry connectorRegistry() {
		return connectorRegistry;
	}

	public void setLeaving(boolean leaving) {
		this.leaving = leaving;
	}

	public void setServiceScreenActive(boolean active) {
		serviceScreenActive = active;
	}

	// The chat.
	/** The chat's microphone permission prompt is up. */
	public boolean permissionDialogShown;
	/** The user confirmed leaving the current screen (a live chat): the next Back closes it. */
	public boolean exitConfirmed;
	/** While an activity started for a screen (the speech data check) is in front, the screen is not paused. */
	public boolean ignoreLifecycle;

	public void setExitConfirmed(boolean exitConfirmed) {
		this.exitConfirmed = exitConfirmed;
	}

	public void showMessage(String message) {
		android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
	}

	/**
	 * A dialog with a title, a message, one button per field (its title, in its colour; a tap
	 * closes the dialog and runs the field's click action) and a cancel button that runs onCancel.
	 */
	public Dialog showDialog(String title, String subtitle, String message, String cancelText,
			java.util.List<com.gardafen.members.sdk.data.FormField> buttons, boolean cancelable, Runnable onCancel) {
		dismissDialog();
		android.widget.LinearLayout column = new android.widget.LinearLayout(this);
		column.setOrientation(android.widget.LinearLayout.VERTICAL);
		// The subtitle is used only when no message is given. The cancel button closes the dialog
		// and then runs onCancel when one is set.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message != null ? message : subtitle)
				.setView(column)
				.setCancelable(cancelable)
				.setNegativeButton(cancelText, (d, which) -> {
					if (onCancel != null) {
						onCancel.run();
					}
				})
				.create();
		// One button per field, in list order, stacked in the column that serves as the dialog's
		// view.
		for (com.gardafen.members.sdk.data.FormField field : buttons) {
			android.widget.Button button = new android.widget.Button(this);
			button.setText(field.title);
			// A field without a colour keeps the default button background.
			if (field.color != null) {
				button.setBackgroundColor(app.ui.ColorResolver.resolveColor(this, field.color));
			}
			button.setOnClickListener(v -> {
				// The dialog closes before the action runs, so the action starts with this dialog
				// already gone.
				dialog.dismiss();
				if (field.clickActionListener != null) {
					field.clickActionListener.onClick(field);
				}
			});
			column.addView(button);
		}
		// Recorded as current before it shows, so dismissDialog and the next dialog close it.
		currentDialog = dialog;
		dialog.show();
		return dialog;
	}
}
