/*
 * Counts started activities through application lifecycle callbacks and records the moment the
 * count falls to zero. isInBackground compares that moment with the grace period from the optional
 * ConfigProvider. Only the started and stopped callbacks change state; the others do nothing.
 * RequestConnector polls isInBackground through the lambda it hands to its trackers.
 */
package comm.connectors

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import comm.config.ConfigProvider
import comm.Logger

/**
 * The connection state shared by the connectors: it watches the app's activities to tell whether
 * the app is in the background (no activity started), which the background timeout counts.
 */
class ConnectionStore(
    context: Context,
    private val logger: Logger,
    private val configProvider: ConfigProvider?,
) {
    /**
     * Number of activities that are currently started.
     */
    private var started = 0
    /**
     * Stays 0 until the app first leaves, so isInBackground is false before that. Example with a
     * 5000 ms grace: after a stop at 100000 it is false at 104000 and true at 106000. With no
     * provider the grace is 0.
     */
    private var stoppedAt = 0L

    /**
     * If the application context is not an Application, nothing is registered and isInBackground
     * is never true.
     */
    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    started++
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamped at zero. A store created after an activity had already started would
                    // otherwise reach -1 on that activity's stop.
                    if (--started <= 0) {
                        started = 0
                        // elapsedRealtime is monotonic and keeps counting through deep sleep.
                        stoppedAt = SystemClock.elapsedRealtime()
                        logger.debug("App went to the background")
                    }
                }

                override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            })
    }

    /** True once no activity has been started for longer than the configured grace. */
    fun isInBackground(): Boolean = started == 0 && stoppedAt > 0 &&
        SystemClock.elapsedRealtime() - stoppedAt > (configProvider?.backgroundGraceMs() ?: 0L)
}
