/*
 * A base controller for video visit screens. attach wraps the content in a FrameLayout once. The
 * ScreenController lifecycle callbacks are forwarded to hooks that only log here: onScreenLoaded
 * on the first resume and onScreenResumed after it, then paused, stopped, hidden and location
 * granted. It also reads the visit's consultation id from the screen data or the opener's
 * selection, and looks up that consultation in the screen's "consultations".
 */
package app.screens;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

import app.ui.TdLog;
import events.ActivityKey;
import events.ActivityType;
import form.ViewIds;
import screens.Navigator;
import screens.ScreenController;

/**
 * The base of the video screens (screen controllers, despite the name): the screen's views sit in
 * a frame (ViewIds.videoContainer) that the call is shown in, and the navigator's and the host's
 * lifecycle reaches the screen as onScreenLoaded / Resumed / Paused / Stopped / Hidden.
 */
public class BaseVideoActivity extends ScreenController {
    /** The consultation of the visit; -1 while none is known. */
    public long consultId = -1;
    private FrameLayout videoContainer;
    private boolean loaded;

    @Override
    public View attach(MainActivity activity, Navigator navigator) {
        View content = super.attach(activity, navigator);
        // Only the first attach creates the frame and puts the content in it; later attaches
        // return the same frame.
        if (videoContainer == null) {
            videoContainer = new FrameLayout(activity);
            videoContainer.setId(ViewIds.videoContainer);
            // The content fills the frame in both directions.
            videoContainer.addView(content, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return videoContainer;
    }

    /** The first showing loads the visit (its frame is in the window by then); later ones resume it. */
    @Override
    public void onResume() {
        super.onResume();
        // loaded is never reset, so onScreenLoaded runs once per controller and every later resume
        // goes to onScreenResumed.
        if (!loaded) {
            loaded = true;
            // The first load always reports ActivityType.OTHER with an empty map.
            onScreenLoaded(ActivityType.OTHER, new HashMap<>());
        } else {
            onScreenResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        onScreenPaused();
    }

    @Override
    public void onViewStopped() {
        super.onViewStopped();
        onScreenStopped();
    }

    @Override
    public void onSuspend() {
        super.onSuspend();
        onScreenHidden();
    }

    @Override
    public void onLocationGranted() {
        super.onLocationGranted();
        onLocationPermissionGranted();
    }

    /** A screen opened over the visit has gone back: the visit takes over again. */
    @Override
    public void onActivityEvent(ActivityType type, HashMap<ActivityKey, Object> data) {
        super.onActivityEvent(type, data);
        if (type == ActivityType.REFRESH_STACK) {
            clearPendingScreen(null);
        }
    }

    /** The screen of that name (null: any) that was shown over the visit is gone. */
    public void clearPendingScreen(String controllerName) {
        // This only logs; when any screen is meant, the name appears in the log line as "null".
        TdLog.logInfo(this, "video screen shown again after " + controllerName);
    }

    /** Back stays on the visit: the visit decides (onBackRequested) whether and how to leave. */
    @Override
    public boolean onBackPressed() {
        onBackRequested();
        return false;
    }

    /** The user pressed back on the visit; without a call to leave, it closes. */
    public void onBackRequested() {
        dismiss();
    }

    @Override
    public void handleFieldAction(FieldAction action, FormField field) {
        // Field actions from ScreenController go through the onFieldAction hook, whose default
        // passes them on to handleAction.
        onFieldAction(action, field);
    }

    public void onScreenLoaded(ActivityType type, HashMap<ActivityKey, Object> params) {
        // Each of these hooks only writes a log line by default.
        TdLog.logInfo(this, "video screen loaded: " + type);
    }

    public void onScreenResumed() {
        TdLog.logInfo(this, "video screen resumed");
    }

    public void onScreenPaused() {
        TdLog.logInfo(this, "video screen paused");
    }

    public void onScreenStopped() {
        TdLog.logInfo(this, "video screen stopped");
    }

    public void onScreenHidden() {
        TdLog.logInfo(this, "video screen hidden");
    }

    public void onLocationPermissionGranted() {
        TdLog.logInfo(this, "video screen location granted");
    }

    public void onLocationChanged(Location location) {
        TdLog.logInfo(this, "video screen location " + location.getLatitude() + "," + location.getLongitude());
    }

    /** A field of the screen (or of its dialogs) asks for its action. */
    public void onFieldAction(FieldAction action, FormField field) {
        handleAction(action, field);
    }

    /** Runs an action that comes from the screen's definition rather than from a field. */
    public void handleAction(FieldAction action, FormField field, boolean fromScreen) {
        // This takes the same path as a field's action, handleAction(action, field).
        handleAction(action, field);
    }

    /** Adds the field's view to parent, at index or (null) at the end. */
    public void addField(ViewGroup parent, Integer index, FormField field) {
        // A null index becomes the child count, so with three children the field goes in at index
        // 3, after them.
        addDefaultFieldView(parent, index == null ? parent.getChildCount() : index, field);
    }

    /** The visit's consultation id: the screen's "consult_id", else the opener's; -1 when none. */
    public long readConsultId() {
        // The screen's own value comes first; selectedData is read only when the screen has no
        // "consult_id" at all.
        Object id = formScreen.data.get("consult_id");
        if (id == null) {
            id = selectedData.get("consult_id");
        }
        if (id instanceof Number) {
            // Numbers are truncated: 42 and 42.9 both give 42.
            return ((Number) id).longValue();
        }
        try {
            // Other values are parsed from their text: "57" gives 57, "abc" gives -1, and a
            // missing id gives -1.
            return id == null ? -1 : Long.parseLong(id.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The consultation of that id among the screen's "consultations", null when it is not there. */
    public JSONObject findConsultDetails(long consultId) {
        Object consultations = formScreen.data.get("consultations");
        if (consultations instanceof JSONArray) {
            JSONArray array = (JSONArray) consultations;
            for (int i = 0; i < array.length(); i++) {
                JSONObject consult = array.optJSONObject(i);
                // The -2 default keeps entries without an "id" from matching, even a consultId of
                // -1, which means none.
                if (consult != null && consult.optLong("id", -2) == consultId) {
                    return consult;
                }
            }
        }
        return null;
    }
}
