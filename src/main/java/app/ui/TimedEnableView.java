/*
 * Delays a view's enabling or colour change until a timestamp given in a JSON item. The
 * constructor reads trigger_type, color and enable_timestamp. When an enable trigger lies in the
 * future, it disables the view and schedules the trigger on a Timer. The timer task posts back
 * through a Handler, so the view changes on the thread that built this object. Delays over one
 * hour schedule nothing, and an unparsable timestamp leaves the view as it is.
 */
package app.ui;

import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import com.gardafen.members.sdk.views.RetryButton;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

public class TimedEnableView {
    /**
     * Resolved only for COLOR and ENABLE_WITH_COLOR triggers; otherwise it stays 0.
     */
    private int color;
    /**
     * Created on the constructing thread, so posted triggers run on that thread's looper.
     */
    private Handler handler = new Handler();
    /**
     * ENABLE is used when trigger_type is missing or empty.
     */
    private TriggerType triggerType = TriggerType.ENABLE;
    private View view;

    enum TriggerType {
        COLOR,
        ENABLE,
        ENABLE_WITH_COLOR
    }

    public TimedEnableView(View view, JSONObject item) {
        this.view = view;
        String triggerTypeString = item.optString("trigger_type");
        if (!triggerTypeString.isEmpty()) {
            parseTriggerType(triggerTypeString);
        }
        if (this.triggerType == TriggerType.COLOR || this.triggerType == TriggerType.ENABLE_WITH_COLOR) {
            this.color = ColorResolver.resolveColor(view.getContext(), item.optString("color"));
        }
        // null means the timestamp was missing or unparsable, and then nothing about the view is
        // changed.
        Integer secondsDiff = secondsUntilEnable(item);
        if (secondsDiff == null) {
            return;
        }
        TdLog.logInfo(this, "secondsDiff: " + secondsDiff);
        // A time in the future disables the view now (for enable triggers) and schedules the
        // trigger. A time already past applies a requested colour at once and leaves enabled state alone.
        if (secondsDiff > 0) {
            if (this.triggerType == TriggerType.ENABLE || this.triggerType == TriggerType.ENABLE_WITH_COLOR) {
                view.setEnabled(false);
            }
            scheduleEnable(secondsDiff);
            return;
        }
        if (this.triggerType != TriggerType.ENABLE) {
            applyColor();
        }
    }

    /**
     * Positive when the timestamp lies in the future; a timestamp 90 seconds from now gives 90.
     */
    private Integer secondsUntilEnable(JSONObject item) {
        String txtTimestamp = item.optString("enable_timestamp");
        DateTime dtNow = new DateTime(System.currentTimeMillis());
        try {
            // The pattern needs a numeric zone offset such as +0000.
            return Seconds.secondsBetween(dtNow, DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ").parseDateTime(txtTimestamp)).getSeconds();
        } catch (Exception ex) {
            TdLog.logError(this, "error parsing input values: " + ex.getMessage());
            return null;
        }
    }

    /**
     * A RetryButton gets its own colour setter; any other view has its background replaced.
     */
    private void applyColor() {
        if (this.view instanceof RetryButton) {
            ((RetryButton) this.view).setButtonColor(this.color);
        } else {
            this.view.setBackgroundColor(this.color);
        }
    }

    /**
     * Delays over 3600 seconds are not scheduled. Otherwise a new Timer fires once after nSeconds
     * × 1000 ms, e.g. 120 seconds gives 120000 ms.
     */
    private void scheduleEnable(int nSeconds) {
        if (nSeconds <= 3600) {
            TdLog.logInfo(this, "setting enable timer for " + nSeconds + " seconds");
            new Timer().schedule(new TimerTask() {
                private void applyTrigger() {
                    if (TimedEnableView.this.triggerType == TriggerType.ENABLE) {
                        TimedEnableView.this.view.setEnabled(true);
                    } else if (TimedEnableView.this.triggerType == TriggerType.COLOR) {
                        TimedEnableView.this.applyColor();
                    } else if (TimedEnableView.this.triggerType == TriggerType.ENABLE_WITH_COLOR) {
                        TimedEnableView.this.view.setEnabled(true);
                        TimedEnableView.this.applyColor();
                    }
                }

                // Runs on the Timer's background thread, so the view change is posted to the
                // handler.
                public void run() {
                    TimedEnableView.this.handler.post(new Runnable() {
                        public void run() {
                            applyTrigger();
                        }
                    });
                }
            }, nSeconds * 1000);
        }
    }

    /**
     * Any string other than the two known values falls back to ENABLE.
     */
    private void parseTriggerType(String triggerTypeString) {
        if (triggerTypeString.equals("enable_with_color_change")) {
            this.triggerType = TriggerType.ENABLE_WITH_COLOR;
        } else if (triggerTypeString.equals("color_change")) {
            this.triggerType = TriggerType.COLOR;
        } else {
            this.triggerType = TriggerType.ENABLE;
        }
    }
}
