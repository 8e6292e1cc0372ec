/*
 * Drives a full-screen blocking screen shown while the app initializes, switching among wait,
 * error and offline states. onScreenLoaded takes the status text, retry button and spinner from
 * the form fields and registers a startup status listener. That listener posts each status to the
 * activity handler, where it is mapped to one UI state. The retry action and the connectivity
 * receiver both go through beginInit, which shows the waiting state and starts initialization
 * after a one-second delay. The offline state registers the connectivity receiver; the ready state
 * unregisters it, stores init preferences and hands control back to the activity.
 */
package app.screens

import events.ActivityKey
import events.ActivityType
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.ui.AppStartup.AppStartupStatus
import app.ui.AppUtils
import app.ui.ButtonBinder
import app.ui.StatusListener
import app.ui.TdLog
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.RetryButton
import com.gardafen.members.sdk.views.SpinnerField
import com.gardafen.members.sdk.views.TDTextView
import debug.DebugInfo
import form.ConfigResIds
import java.util.Locale
import screens.ScreenController

/**
 * View Controller for full-screen views that block app interaction. Used to manage displaying views
 * when in a waiting/disabled state
 */
class BlockingViewController : ScreenController() {
    /**
     * These views stay null until onScreenLoaded finds matching fields of the right type, so every
     * show and hide helper checks for null first.
     */
    private var spinnerView: SpinnerField? = null
    private var retryButton: RetryButton? = null
    private var statusText: TextView? = null
    /**
     * True only between beginInit and its delayed callback, so connectivity broadcasts in that
     * window don't schedule a second start.
     */
    private var initializing = false
    private var debugText: TDTextView? = null
    /**
     * When debug is on, each activity event refreshes the debug label from DebugInfo.
     */
    override fun onActivityEvent(activityType: ActivityType, map: HashMap<ActivityKey, Any>?) {
        super.onActivityEvent(activityType, map)
        if (GardafenSdk.debugEnabled) {
            debugText?.text = DebugInfo.label
        }
    }

    override fun onScreenLoaded(screen: FormScreen) {
        super.onScreenLoaded(screen)
        // Get views and fields from form
        FormField.getFieldByName(screen.fields, "statusMessage")
            ?.let {
                val statusView = it.view
                // The wait message is set as soon as the status view is found, before any startup
                // status has arrived.
                if (statusView is TextView) {
                    statusText = statusView
                    showWaitMessage()
                }
            }

        FormField.getFieldByName(screen.fields, "retryButton")
            ?.let {
                val retryButtonView = it.view
                if (retryButtonView is RetryButton) {
                    // The button starts hidden and is shown only by the error and offline states.
                    retryButtonView.visibility = View.INVISIBLE
                    retryButton = retryButtonView
                }

                // The action listener is set on the field even when its view is not a RetryButton,
                // so the retry action still reaches beginInit.
                it.setOnActionListener { beginInit() }
            }

        FormField.getFieldByName(screen.fields, "spinner")
            ?.let {
                spinnerView = it.view as? SpinnerField
            }

        // Callbacks are posted to the activity handler so the view changes run on that handler's
        // thread; statuses not listed here are ignored.
        GardafenSdk.analyticsConfig.registerStatusListener(object : StatusListener {
            override fun onStatusChanged(status: AppStartupStatus) {
                TdLog.logInfo(this, "status changed: $status")
                when (status) {
                    AppStartupStatus.APP_STARTUP_STATUS_ERROR -> activity.handler.post { showInitError() }
                    AppStartupStatus.APP_STARTUP_STATUS_READY -> activity.handler.post { markInitComplete() }
                    AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION -> activity.handler.post { showOfflineMessage() }
                    AppStartupStatus.APP_STARTUP_STATUS_IN_PROGRESS -> activity.handler.post { showWaitingState() }
                    else -> {}
                }
            }
        })
        // Logo touches go to handleTouchEvent and are consumed by returning true, unless the
        // disableLogoTouch config flag is set.
        fieldViews["gardafenLogo"]?.let { logo ->
            if (!activity.resources.getBoolean(ConfigResIds.disableLogoTouch)) {
                logo.setOnTouchListener { _: View?, motionEvent: MotionEvent ->
                    handleTouchEvent(
                        motionEvent
                    )
                    true
                }
            }
        }
        if (GardafenSdk.debugEnabled) {
            ButtonBinder.addDebugLabel(this, 0)
            ButtonBinder.addDebugAction(this, 1)
            ButtonBinder.addDebugShortcut(this, 2)
            // Reads back the child at index 0, where the debug label was added, and leaves
            // debugText null if that child is not a TDTextView.
            debugText = container.getChildAt(0) as? TDTextView
        }
    }

    /**
     * Restarts initialization when the network comes back; it is registered only after the offline
     * state has been shown.
     */
    private inner class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isAvailable: Boolean = AppUtils.isNetworkAvailable(context)
            TdLog.logInfo(
                this,
                "connectivity change event, isNetworkAvailable $isAvailable"
            )
            // Both conditions are needed: no network means nothing to retry, and a pending delayed
            // start must not be doubled.
            if (isAvailable && !initializing) {
                beginInit()
            }
        }
    }

    /**
     * Puts the screen in the waiting state, then calls startInitialization after 1000 ms; the flag
     * is cleared just before that call, so a later broadcast can start another attempt.
     */
    private fun beginInit() {
        showSpinner()
        hideRetryButton()

        showWaitMessage()
        initializing = true

        activity.handler
            .postDelayed(
                {
                    initializing = false
                    activity.startInitialization()
                },
                1000
            )
    }

    private fun showWaitMessage() {
        statusText?.text = GardafenSdk.baseHelper.getLocalizedString(
            "Please wait while the application is initializing...",
        )
    }

    /**
     * Error and offline states both hide the spinner and offer the retry button, which restarts
     * through beginInit.
     */
    private fun showInitError() {
        hideSpinner()
        showRetryButton()

        statusText?.text = GardafenSdk.baseHelper.getLocalizedString(
            "There has been an error initializing application. Please make sure this device is connected to the internet and try again.",
        )
    }

    private fun showWaitingState() {
        showWaitMessage()
        hideRetryButton()
        showSpinner()
    }

    private fun showOfflineMessage() {
        hideSpinner()
        showRetryButton()

        statusText?.text = GardafenSdk.baseHelper.getLocalizedString(
            "The Internet connection appears to be offline. Please make sure this device is connected to the internet and try again.",
        )

        // Listening for connectivity changes lets a restored connection retry without the user
        // pressing the button.
        activity.registerReceiver(
            connectivityReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    private fun markInitComplete() {
        // The receiver is registered only if the offline state was shown, and unregisterReceiver
        // throws for a receiver that is not registered, so that failure is swallowed.
        try {
            activity.unregisterReceiver(connectivityReceiver)
        } catch (e: Exception) {
            // no-op
        }
        // Lowercasing with Locale.ENGLISH keeps the result independent of the device locale's case
        // rules; for example en_US becomes en_us.
        val locale: String = activity.resources.configuration.locale.toString().lowercase(Locale.ENGLISH)
        // The init flag, locale and current time in milliseconds are stored before the activity is
        // notified.
        GardafenSdk.setBooleanPreference(
            "pref_app_init_status",
            true
        )
        GardafenSdk.setStringPreference(
            "pref_app_init_locale",
            locale
        )
        GardafenSdk.setLongPreference(
            "pref_app_init_timestamp",
            System.currentTimeMillis()
        )
        activity.onInitializationComplete()
    }

    private fun showRetryButton() {
        if (retryButton != null) {
            retryButton!!.visibility = View.VISIBLE

            retryButton!!.setText(
                GardafenSdk.baseHelper.getLocalizedString("Try Again")
            )
        }
    }

    private fun hideRetryButton() {
        if (retryButton != null) {
            retryButton!!.visibility = View.INVISIBLE
        }
    }

    private fun showSpinner() {
        if (spinnerView != null) {
            spinnerView!!.visibility = View.VISIBLE
        }
    }

    private fun hideSpinner() {
        if (spinnerView != null) {
            spinnerView!!.visibility = View.INVISIBLE
        }
    }

    /**
     * One instance is kept so that the receiver registered in the offline state is the same object
     * later unregistered.
     */
    private var connectivityReceiver: ConnectivityReceiver = ConnectivityReceiver()

    companion object {
        @JvmField
        var TAG: String = "BlockingViewController"
    }
}
