/*
 * Drives a video visit screen for one consultation. On load it reads the consult id and auth
 * details, asks for the video permissions, builds a VideoCallController, then starts waiting-room
 * polling, binds the call's buttons, starts the call and may send the user's location. A local
 * broadcast receiver updates the visit status text and ends the call when the consultation is
 * completed or cancelled. Leaving goes through a confirmation dialog that runs configured exit
 * actions before stopping the call. Call state is kept in GardafenSdk static flags and activity
 * fields, which every exit path resets.
 */
package app.screens;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import video.VideoAuthDetails;
import video.VideoCallController;
import video.VideoLogger;
import video.VideoStatsLogger;

import api.ApiClient;

import events.ActivityKey;
import events.ActivityType;

import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.FieldView;
import ui.LoadingOverlay;
import app.ui.LogCategory;
import app.ui.PermissionResultCallback;
import app.ui.TdLog;
import app.ui.VideoPermissions;

import app.util.LocationUtils;

import form.FormAnimations;
import form.ViewIds;

import screens.ScreenController;

import threading.ThreadProvider;

import strings.StringResolver;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FieldStatus;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.utils.WaitingRoomPollingService;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.RetryButton;
import com.gardafen.members.sdk.views.ScrollTrackingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideoVisitActivity extends BaseVideoActivity {

    /**
     * First child screen of the form, taken in onScreenLoaded; buildScreenLayout draws nothing
     * while it is null.
     */
    private FormScreen childScreen ;
    private LinearLayout contentLayout;
    private FormScreen imageUploadScreen;
    private FormScreen consultationHelpScreen;
    private FormField exitButtonField;
    private VideoCallController callController;
    private TextView consultStateView;
    /**
     * Bar color for the fallback exit dialog's yes button, replaced by the child screen's bar
     * color when that is not empty.
     */
    private String barColor = "purple";
    private ScrollTrackingView contentScrollView;
    public boolean callActive;
    /**
     * Name of the screen that last showed the bar over the call, so that only that screen can hide
     * it again in setBarVisibleFor.
     */
    private String currentScreenName;
    public LoadingOverlay loadingOverlay;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with no extras are ignored, so a status broadcast must carry its data in the
            // extras bundle.
            if(intent != null && intent.getExtras()!=null) {
                Bundle extras = intent.getExtras();
                String message = extras.getString("status_text");
                // for protect from background update consult status
                int broadcastConsultId = extras.getInt("consultation_id");
                String consultationStatus = extras.getString("consult_status");
                // Broadcasts for any other consultation are dropped, so a poll still running for
                // an earlier visit cannot change this screen's status.
                if(broadcastConsultId != consultId) {
                    return;
                }
                // The status text and the stored status are updated only when the message and the
                // status view both exist, so before buildScreenLayout runs a message is neither
                // shown nor saved.
                if(message != null) {
                    if(consultStateView != null) {
                        consultStateView.setText(message);
                        consultStateView.setContentDescription(message);
                        GardafenSdk.setStringPreference("pref_consult_status", consultationStatus);
                    }
                }

                // go to exiting state
                if(consultationStatus != null &&
                        (consultationStatus.equalsIgnoreCase("Completed") ||
                                consultationStatus.equalsIgnoreCase("Cancelled") )) {
                    endCall(null);
                }
            }
        }
    };

    private void startWaitingRoomPolling() {
        // applyPollingConfig writes the polling preferences and returns false only when the config
        // turns polling off; in that case no service is started and no receiver is registered.
        if(!applyPollingConfig()) {
            // polling not enabled, do not start the service
            return;
        }
        // The consult id and the polling start time are written to preferences before startService
        // is called.
        GardafenSdk.setLongPreference("pref_consult_id", consultId);
        Intent intent = new Intent(activity, WaitingRoomPollingService.class);
        GardafenSdk.setLongPreference("pref_waiting_room_polling_start", System.currentTimeMillis());
        activity.startService(intent);
        // The receiver only hears broadcasts with the action "consult_status_intent" that are sent
        // through the local broadcast manager.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(statusReceiver,
                new IntentFilter("consult_status_intent"));
    }

    private void bindCallListeners() {

        // The spinner position is passed to the controller only when the overlay is a RetryButton,
        // and the first-run flag is cleared in that case alone.
        if(loadingOverlay instanceof RetryButton) {
            VideoCallController.setSpinnerCenterLocation(
                    ((RetryButton)loadingOverlay).getSpinnerCenterLocation());
            GardafenSdk.isFirstRun = false;
        }

        setBarVisible(false);

        GardafenSdk.isLoggedIn = true;

        callController.setExitClickListener(this::onExitClicked);

        // The image upload and help buttons get listeners only when a screen with that name is
        // found, so a missing screen leaves the button without a handler.
        imageUploadScreen =  GardafenSdk.eventBus.getScreenByName("ImageUploadInfo");
        if(imageUploadScreen != null) {
            callController.setImageUploadClickListener(this::openImageUpload);
        }

        consultationHelpScreen =  GardafenSdk.eventBus.getScreenByName("ConsultationHelpModal");
        if(consultationHelpScreen != null) {
            callController.setConsultationHelpClickListener(this::openConsultationHelp);
        }
    }

    private boolean canSendLocation() {
        // Location is sent only when all three hold: a form screen exists, the consult id is not
        // -1, and the screen has a string send_location_url.
        return formScreen != null && consultId != -1 && getSendLocationUrl() != null;
    }

    private void onExitClicked(View view) {
        showExitConfirmation();
    }

    private void showExitConfirmation() {
        // A dialog named "exitDialog" in the form's dialogs takes priority; the generic yes/no
        // dialog is built only when none matches, so formScreen.dialogs must not be null here.
        for (FieldStatus fieldStatus : formScreen.dialogs) {
            if (fieldStatus.getName().equals("exitDialog")) {
                showExitDialog(fieldStatus);
                return;
            }
        }

        List<FormField> actions = new ArrayList<>();
        FormField yesButton = new FormField();
        yesButton.title = activity.getString(android.R.string.yes);
        yesButton.color = barColor;
        // Choosing yes marks the activity as in a call, runs the screen's exit actions and then
        // stops the call; the "no" label only closes the dialog.
        yesButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField field) {
                activity.setInCall(true);
                runExitActions();
                endCall(null);
            }
        };
        actions.add(yesButton);

        activity.showDialog(null, null,
                GardafenSdk.baseHelper.getLocalizedString("Are you sure you want to leave this Video visit?"),
                activity.getString(android.R.string.no), actions, false, null);
    }

    private void showExitDialog(FieldStatus fieldStatus) {
        // exitButtonField keeps its earlier value if this dialog has no field named "exitButton";
        // onFieldAction later compares against it by identity.
        for(FormField field : fieldStatus.getFields()) {
            if(field.name.equals("exitButton")) {
                exitButtonField = field;
                break;
            }
        }
        // When no call is in progress, the exit button's action value is changed to "dismiss"
        // before the dialog is shown.
        if(exitButtonField!=null && !callController.isCallInProgress()) {
            // call is not in progress, so the exit button only dismisses the dialog
            exitButtonField.action.value = "dismiss";
        }

        activity.showFormDialog(this, fieldStatus);
    }

    private void handleStartFailure() {
        onCallFailed(true);
    }

    private void logLocationUnavailable() {
        TdLog.logDebug(this, "Unable to get user precise location");
    }

    /**
     * Undoes the start-up state: hides the loading overlay, shows the bar, clears the logged-in
     * flag, the active call and callActive, and sets first-run again. showMessage controls only
     * whether the error text is shown.
     */
    private void onCallFailed(boolean showMessage) {

        if(showMessage) {
            activity.showMessage(GardafenSdk.baseHelper.getLocalizedString(
                    "Error connecting to video call. Please try again later."));
        }

        if(loadingOverlay != null) {
            loadingOverlay.dismiss();
        }

        setBarVisible(true);
        GardafenSdk.isLoggedIn = false;
        activity.resetCallState();
        activity.activeCall = null;
        callActive = false;
        GardafenSdk.isFirstRun = true;
        restoreFocusOrder();
        // On a kiosk tablet a failed call also finishes the activity.
        if(AppUtils.isTablet() && AppUtils.isKiosk(activity)) {
            activity.finish();
        }
    }

    private void requestLocation() {
        if(canSendLocation()) {
            // logLocationUnavailable is passed as the failure callback and this screen as the
            // receiver of location results.
            activity.locationHandler.start(this::logLocationUnavailable, this);
        }
    }

    /**
     * Runs allowed at once when the permissions are already held. Otherwise it requests them
     * unless a request is already pending; in that case neither runnable runs for this call.
     */
    private void runWithPermissions(Runnable allowed, Runnable permissionDeny) {
        if(AppUtils.hasPermissions(activity, VideoPermissions.requiredPermissions)) {
            allowed.run();
        } else if(!activity.isPermissionRequestPending()) {
            activity.setPermissionCallback(new PermissionResultCallback() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // The pending flag is cleared for any result, but only request code 56789 runs
                    // a runnable.
                    activity.permissionPending = false;
                    if(requestCode == 56789) {
                        boolean resultOk = true;
                        // Every grant result must be PERMISSION_GRANTED; an empty results array
                        // leaves resultOk true, so allowed runs.
                        for (int grantResult : grantResults) {
                            if(grantResult != PackageManager.PERMISSION_GRANTED) {
                                resultOk = false;
                            }
                        }

                        if(resultOk) {
                            allowed.run();
                        } else {
                            permissionDeny.run();
                            // Inform user that particular permission is required
                            if(!AppUtils.isTablet()) {
                                activity.showMessage(GardafenSdk.baseHelper.getLocalizedString("Required permission denied"));
                            }
                        }
                    }
                }
            });
            // The pending flag is set before the request goes out, so a second runWithPermissions
            // during the system prompt does not send another request.
            activity.permissionPending = true;
            activity.requestPermissions(VideoPermissions.requiredPermissions.toArray(new String[0]),
                    56789);
        }
    }

    private boolean applyPollingConfig() {
        // The config is used only when it is a JSONObject; anything else, including a missing
        // value, writes the defaults below and polling stays on.
        Object config = AppUtils.getScreenValue(formScreen, "status_polling_config");

        if(config instanceof JSONObject) {
            JSONObject pollingConfig = (JSONObject) config;
            TdLog.logInfo(this, "WaitingRoomPolling config: " + pollingConfig);

            // Polling counts as on unless "enable" is false; a disabled config returns before any
            // preference is written.
            boolean enable = pollingConfig.optBoolean("enable", true);
            if(!enable) {
                // when polling disabled - stop service
                return false;
            }
            // Missing keys fall back one by one: for example {"interval_foreground": 10} gives
            // foreground 10, background 40, max time 120 and coefficient 3.
            int foregroundDelay = pollingConfig.optInt("interval_foreground", 20);
            int backgroundDelay = pollingConfig.optInt("interval_background", 40);
            int maxTime = pollingConfig.optInt("max_polling_time", 120);
            float failureCoeff = (float) pollingConfig.optDouble("failure_coefficient", 3);

            GardafenSdk.setLongPreference("pref_polling_config_foreground_delay", foregroundDelay);
            GardafenSdk.setLongPreference("pref_polling_config_background_delay", backgroundDelay);
            GardafenSdk.setLongPreference("pref_polling_max_time", maxTime);
            GardafenSdk.setFloatPreference("pref_polling_config_failure_coeff", failureCoeff);

        } else {
            // set defaults
            GardafenSdk.setLongPreference("pref_polling_config_foreground_delay", 20);
            // These defaults match the optInt/optDouble fallbacks above, so an empty object and a
            // missing config give the same values.
            GardafenSdk.setLongPreference("pref_polling_config_background_delay", 40);
            GardafenSdk.setLongPreference("pref_polling_max_time", 120);
            GardafenSdk.setFloatPreference("pref_polling_config_failure_coeff", 3);
        }

        return true;
    }

    private String getSendLocationUrl() {
        Object url = AppUtils.getScreenValue(formScreen, "send_location_url");
        // Any non-string value, including a missing key, gives null, which turns off location
        // sending through canSendLocation and onLocationChanged.
        if(url instanceof String) {
            return (String) url;
        } else {
            return null;
        }
    }

    /**
     * Restores focus and shows the bar at once, then waits for the controller to stop the call
     * before finishCall runs. With no controller the continuation never runs.
     */
    public void endCall(Runnable continuation) {
        restoreFocusOrder();
        // isFirstRun is set false here and set back to true in finishCall once the call has
        // stopped, unless the kiosk branch finishes the activity.
        GardafenSdk.isFirstRun = false;
        setBarVisible(true);
        if(callController != null) {
            callController.stopCall(() ->

                finishCall(continuation)
            );
        }
    }

    private void finishCall(Runnable continuation) {
        // On a kiosk tablet the activity just finishes with the exit animation; the continuation
        // does not run and the call state is not reset here.
        if(AppUtils.isTablet() && AppUtils.isKiosk(activity)) {
            activity.finish();
            activity.overridePendingTransition(FormAnimations.exitAnimation, FormAnimations.exitAnimation);
        } else {
            // The continuation runs before the call state is cleared, so it still sees activeCall
            // and callActive as they were.
            if(continuation != null) {
                continuation.run();
            }
            activity.activeCall = null;
            GardafenSdk.isLoggedIn = false;
            activity.resetCallState();
            callActive = false;
            GardafenSdk.isFirstRun = true;
        }
    }

    private void openImageUpload(View view) {
        ScreenController screen = FormScreen.loadScreenByName(activity, imageUploadScreen.name);
        // pass member id to the image upload screen
        if(request.params.containsKey("member_id")) {
            screen.request.params.put("member_id",
                    request.params.get("member_id"));
        }

        // Records the pushed screen's name so that only a clearPendingScreen call for this name
        // can hide the bar again.
        currentScreenName = imageUploadScreen.name;
        setBarVisible(true);
        activity.navigator.controller.navigator.navigateTo(screen, null);
        // The call overlay is hidden while the pushed screen is shown; clearPendingScreen shows it
        // again.
        callController.setOverlayVisible(false);
    }

    private void openConsultationHelp(View view) {
        // The help screen's controller comes from the screen factory using the screen's
        // osController, and its form screen is assigned directly instead of loaded by name.
        ScreenController screen = MainActivity.screenFactory.create(consultationHelpScreen.osController);
        screen.formScreen = consultationHelpScreen;
        currentScreenName = consultationHelpScreen.name;
        setBarVisible(true);
        activity.navigator.controller.navigator.navigateTo(screen, null);
        callController.setOverlayVisible(false);
    }

    private void setBarVisible(boolean barVisible) {
        setBarVisibleFor(barVisible, null);
    }

    private void setBarVisibleFor(boolean barVisible, String controllerName) {
        // With no lastFocusedView there is nothing to show or hide, so the bar and
        // currentScreenName stay as they are.
        if(GardafenSdk.lastFocusedView == null) {
            return;
        }
        if(barVisible) {
            GardafenSdk.lastFocusedView.setVisibility(View.VISIBLE);
            // The bar layout's top margin is set to the height of lastFocusedView's layout params;
            // for example a height of 56 px gives a topMargin of 56.
            int top = GardafenSdk.lastFocusedView.getLayoutParams().height;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)activity.barLayout.getLayoutParams();
            lp.topMargin = top;
        } else {
            // only the screen that showed the bar may hide it
            if(controllerName != null && currentScreenName != null && !controllerName.equals(currentScreenName)){
                return;
            }
            GardafenSdk.lastFocusedView.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)activity.barLayout.getLayoutParams();
            lp.topMargin = 0;
            // Clearing the name after hiding lets any later call hide the bar again.
            currentScreenName = null;
        }
    }

    private void restoreFocusOrder() {
        if(activity.navigator != null) {
            // Sets the screen view's focusability and accessibility back to
            // FOCUS_BEFORE_DESCENDANTS and AUTO; this runs on every end and failure path.
            activity.navigator.getScreenView().setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            activity.navigator.getScreenView().setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    @Override
    public void onLocationPermissionGranted() {
        super.onLocationPermissionGranted();
        TdLog.logInfo(this, "Location permission granted");
        // Both failure callbacks only log; on success the handler's last location goes to
        // onLocationChanged.
        activity.locationHandler.requestCurrentLocation(this, this::logLocationUnavailable, this::logLocationUnavailable,
                () -> onLocationChanged(activity.locationHandler.getLastLocation()));
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        // The same checks as requestLocation are made again, since this callback can also arrive
        // from the superclass or the permission path.
        if(!canSendLocation()) {
            return;
        }

        LocationUtils.sendLocation(request, location);
        // The consult id is added to the shared request params, which become the body of the POST
        // below.
        request.params.put("consult_id", consultId);
        String url = getSendLocationUrl();
        if(url == null) {
            return;
        }

        // The POST runs on a new thread created for each location update.
        ThreadProvider.INSTANCE.newThread(() -> sendLocationUpdate(url), "Location send thread").start();
    }

    private void sendLocationUpdate(String url) {
        GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.POST, url, request.params, false);
    }

    @Override
    public void onScreenLoaded(ActivityType type,
                               HashMap<ActivityKey, Object> params) {
        super.onScreenLoaded(type, params);
        // callActive is set before the checks below; each early failure clears it again in
        // onCallFailed.
        callActive = true;

        FrameLayout videoContainer = activity.findViewById(ViewIds.videoContainer);
        consultId = readConsultId();

        TdLog.logInfo(this, "consultId: " + consultId);
        // -1 means no consult id was found; the screen fails with the error message and, on a
        // kiosk tablet, finishes.
        if(consultId == -1) {
            TdLog.logError(this, "Error: consultId not found ");
            handleStartFailure();
            return;
        }

        if(AppUtils.isTablet()) {
            // On tablets the consult id is narrowed to int and stored as the active dimension.
            GardafenSdk.activeDimension = (int) consultId;
        }

        JSONObject consultDetails = findConsultDetails(consultId);

        if(consultDetails == null) {
            TdLog.logError(this, "Error: videoAuthDetails not found ");
            handleStartFailure();
            return;
        }

        // fromJson returning null counts as missing auth details and takes the same failure path.
        VideoAuthDetails details = VideoAuthDetails.fromJson(consultDetails);
        if(details == null) {
            TdLog.logError(this, "Error: videoAuthDetails missing info");
            handleStartFailure();
            return;
        }

        runWithPermissions(new Runnable() {
            @Override
            public void run() {

                // The default color is kept unless the first child screen has a non-empty bar
                // color, which then drives both the controller color and the exit dialog button.
                int color = ColorResolver.getDefaultColor(activity);
                if(formScreen.childScreens.size() > 0) {
                    childScreen =  formScreen.childScreens.get(0);
                    if(!childScreen.barColor.isEmpty()) {
                        barColor = childScreen.barColor;
                        color = ColorResolver.resolveColor(activity, childScreen.barColor);
                    }
                }

                // Log video stat
                VideoStatsLogger.Sink statLogger = stats -> postStats(stats);

                // Inside this anonymous class this refers to the logger itself, so TdLog gets the
                // logger object as its first argument. Levels other than INFO and ERR skip TdLog
                // but still go to logEvent.
                VideoLogger videoLogger = new VideoLogger() {
                    @Override
                    public void log(Level level, String message) {
                        if(level== Level.INFO) {
                            TdLog.logInfo(this, message);
                        } else if(level== Level.ERR) {
                            TdLog.logError(this, message);
                        }
                        GardafenSdk.baseHelper.logEvent(LogCategory.UI, message);
                    }
                };

                StringResolver resolver = (raw, args) -> translateArgs(raw, args);

                Runnable onError = this::handleFailure;
                // The first runnable passed to onStateChange only dismisses a RetryButton overlay;
                // the second builds the layout and clears the loading state.
                Runnable showOverlay = this::dismissRetryButton;
                Runnable hideOverlay = this::finishLoading;

                // Each successful permission check builds a new controller and replaces any
                // earlier one in callController.
                callController = new VideoCallController.Builder(activity)
                        .frameLayout(videoContainer)
                        .authDetails(details)
                        .color(color)
                        .statsSink(statLogger)
                        .logger(videoLogger)
                        .stringResolver(resolver)
                        .onError(onError)
                        .onStateChange(showOverlay, hideOverlay)
                        .consultId(consultId)
                        .build();
                // The controller is attached as an adapter before polling starts and the call
                // begins, so status and listeners are in place when startVideoCall runs.
                activity.connectorRegistry().attachAdapter(callController);

                startWaitingRoomPolling();
                bindCallListeners();

                activity.startVideoCall();
                // The app lockout preference is set to -1 once the call has been started.
                GardafenSdk.setLongPreference("pref_app_lockout", -1);

                requestLocation();
            }

            private void finishLoading() {
                // The layout is built 500 ms later on the activity handler, while the loading
                // state is cleared at once.
                activity.getHandler().postDelayed(()->buildLayout(), 500);
                activity.navigator.setLoading(false);
                callActive = false;
                GardafenSdk.isFirstRun = true;
            }

            private void dismissRetryButton() {
                if(loadingOverlay instanceof RetryButton) {
                    loadingOverlay.dismiss();
                }
            }

            private void buildLayout() {
                buildScreenLayout();
            }

            private void handleFailure() {
                onCallFailed(true);
            }

            private String translateArgs(String raw, Object[] args) {
                return GardafenSdk.baseHelper.getLocalizedString(raw, args);
            }

            private void postStats(HashMap stats) {
                if(GardafenSdk.apiClientInstance != null) {
                    // Stats that carry "conference_statistic" go to the conference stats endpoint
                    // and all others to the video log endpoint; nothing is sent when no API client
                    // exists.
                    if(stats.containsKey("conference_statistic")) {
                        GardafenSdk.apiClientInstance.makeApiCall(
                                ApiClient.HttpMethod.POST,
                                "/api/v2/conference_stats",
                                stats, false);
                    } else {
                        GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.POST, "/video/log",
                                stats, false);
                    }
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // On denial the overlay is dismissed and the failure path runs without the
                // connection error, since the phone path has already shown the permission message.
                if(loadingOverlay != null) {
                    loadingOverlay.dismiss();
                }
                onCallFailed(false);
            }
        });
    }

    @Override
    public void onScreenStopped() {
        super.onScreenStopped();
        // Stopping the screen clears the logged-in flag and resets the activity's call state, but
        // does not stop the controller.
        GardafenSdk.isLoggedIn = false;
        activity.resetCallState();
    }

    @Override
    public void onFieldAction(FieldAction action, FormField field) {
        // The exit button is matched by identity with the field found in showExitDialog; the exit
        // actions run and the call stops before the superclass handles the same action.
        if(exitButtonField != null && exitButtonField==field) {
            runExitActions();
            endCall(null);
        }
        super.onFieldAction(action, field);
    }

    private void runExitActions() {
        Object exitActions = AppUtils.getScreenValue(formScreen, "exit_actions");
        // Only a JSON array is used; entries that are not objects are skipped, and each object is
        // turned into a FieldAction and handled with no field.
        if(exitActions instanceof JSONArray) {
            JSONArray array = (JSONArray) exitActions;
            for(int i=0; i < array.length(); i++) {
                JSONObject actionJson = array.optJSONObject(i);
                FieldAction action = actionJson == null ? null : new FieldAction(actionJson);
                if(action != null) {
                    TdLog.logInfo(this, "Video room exit action: " + action);
                    handleAction(action, null, true);
                }
            }
        }
    }

    private void buildScreenLayout() {
        // The overlay is dismissed even when there is no child screen to lay out.
        if(loadingOverlay!= null) {
            loadingOverlay.dismiss();
        }
        Resources res = activity.getResources() ;
        float density = res.getDisplayMetrics().density;
        if(childScreen == null) {
            return;
        }

        contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setBackgroundColor(Color.WHITE);
        // The content starts fully transparent and is faded in by the layout listener below.
        contentLayout.setAlpha(0);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        contentLayout.setLayoutParams(params);

        callController.addContentLayout(contentLayout);
        for(FormField field : childScreen.fields) {
            // Fields marked with the TDFieldOptionIgnore param are not added.
            if(field.params.contains("TDFieldOptionIgnore")){
                continue;
            }
            addField(contentLayout, null, field);
            // Margins are changed only for fields whose views have margin layout params.
            if(field.view != null
                    && field.view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp =
                        (ViewGroup.MarginLayoutParams) field.view.getLayoutParams();
                if(field.name.equals("gardafenLogo")) {
                    // 20 dp is turned into pixels, for example 20 * 2.75 = 55 px.
                    lp.topMargin =  Math.round(20 * density);
                } else if(field.name.equals("consultStateText")
                        && field.view instanceof TextView) {
                    consultStateView = (TextView) field.view;
                    consultStateView.setGravity(Gravity.CENTER);
                    consultStateView.setText(GardafenSdk.baseHelper.getLocalizedString("Loading your visit status..."));
                    consultStateView.setContentDescription(GardafenSdk.baseHelper.getLocalizedString("Loading your visit status..."));
                    if(callController != null) {
                        int nextId = callController.getNextFocusId();
                        consultStateView.setNextFocusForwardId(nextId);
                        consultStateView.setNextFocusDownId(nextId);
                    }
                    // Left and up focus point back at the status text itself, so focus does not
                    // leave it in those directions.
                    consultStateView.setNextFocusLeftId(consultStateView.getId());
                    consultStateView.setNextFocusUpId(consultStateView.getId());
                    // move accessibility focus to the status text after a short delay
                    activity.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            consultStateView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                        }
                    }, 800);
                    lp.topMargin =  Math.round(20 * density);
                    lp.bottomMargin = 0;
                } else if(field.view instanceof ScrollTrackingView) {
                    contentScrollView = (ScrollTrackingView) field.view;
                    // Any scroll of the content moves the call view to its end if it is not there
                    // already.
                    contentScrollView.setOnScrollListener(new ScrollTrackingView.OnScrollListener() {
                        @Override
                        public void onScroll() {
                            if(!callController.isScrolledToEnd()) {
                                callController.scrollToEnd();
                            }
                        }
                    });
                }

            }
        }

        contentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.setDuration(750);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        contentLayout.setAlpha((float)animation.getAnimatedValue());
                    }
                });
                animator.start();
                // The listener removes itself after the first layout change, so the 750 ms fade
                // from 0 to 1 runs only once.
                contentLayout.removeOnLayoutChangeListener(this);
            }
        });

    }

    @Override
    public void onScreenPaused() {
        super.onScreenPaused();
        // Pausing only pauses the call; permissions are checked again on resume.
        if(callController != null) {
            callController.pauseCall();
        }
    }

    @Override
    public void onScreenResumed() {
        super.onScreenResumed();


        // Check permissions and start if available
        runWithPermissions(new Runnable() {
            @Override
            public void run() {
                if(callController != null) {
                    callController.resumeCall();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                // stop call and return
                endCall(null);
            }
        });


    }

    public void onBackRequested() {
        // Back first moves the call view to its end when it is not at its start, and asks to leave
        // only from the start.
        if(callController != null && !callController.isAtStart()) {
            callController.scrollToEnd();
        } else {
            showExitConfirmation();
        }
    }

    public void clearPendingScreen(String controllerName) {
        // The overlay is shown again only when no screen transition is running, but the bar is
        // hidden in either case, subject to the name check in setBarVisibleFor.
        if(!activity.navigator.controller.navigator.isTransitioning()) {
            if(callController != null) {
                callController.setOverlayVisible(true);
            }
        }
        setBarVisibleFor(false, controllerName);
    }

    @Override
    public void onScreenHidden() {
        // refresh the field views of the content layout
        if(contentLayout != null) {
            // Only direct children of the content layout that are FieldViews are refreshed; nested
            // field views are not reached.
            for(int i=0; i < contentLayout.getChildCount() ; i++) {
                View v = contentLayout.getChildAt(i);
                if(v instanceof FieldView) {
                    ((FieldView)v).refresh();
                }
            }
        }
    }
}
