/*
 * Carries out the steps a field action asks for before navigating. handlePreNavigation either
 * closes an open modal and then runs the action's push post-navigation, or requests the current
 * location and sends it through the event handler. In both of these cases it returns true, so the
 * caller skips its own navigation. When neither case matches, it returns false.
 */
package provider

import android.location.Location
import app.ui.AppLog
import app.ui.LocationPermissionHandler
import app.util.LocationUtils
import com.gardafen.members.sdk.data.FieldAction
import screens.Navigator
import screens.ScreenController

class PreNavigationHandler(private val vcDataProvider: VcDataProvider) {

    /**
     * Only the push step is handled. The screen goes onto the modal navigator when the action also
     * closed a modal and a modal navigator is still returned; otherwise it goes onto the main
     * navigator. A null screen runs onFail instead.
     */
    private fun runPostNavigation(action: FieldAction, screen: ScreenController?, onFail: Runnable?) {
        val postNavigation = action.postNavigation
        if (postNavigation != null && !postNavigation.isEmpty()) {
            if (postNavigation.contains("TDActionNavPushViewController")) {
                if (screen != null) {
                    val modal: Navigator? = navigator.modalNavigator()
                    if (action.preNavigation.contains("TDActionNavCloseModalScreen") && modal != null) {
                        modal.pushScreen(screen, true)
                    } else {
                        navigator.pushScreen(screen, true)
                    }
                } else if (onFail != null) {
                    onFail.run()
                }
            }
        }
    }

    /**
     * @return true if this pre-navigation was able to handle the navigation asynchronously, false otherwise
     */
    fun handlePreNavigation(
        action: FieldAction,
        screen: ScreenController?,
        onFail: Runnable?
    ): Boolean {
        val preNavigation: List<String?>? = action.preNavigation
        if (preNavigation != null && !preNavigation.isEmpty()) {
            val modal: Navigator? = navigator.modalNavigator()
            // If close-modal is listed but no modal is open, control falls through to the
            // geolocation check.
            if (action.preNavigation.contains("TDActionNavCloseModalScreen") && modal != null) {
                // Post-navigation is not run here; it is passed to closeModal as its completion
                // callback.
                modal.closeModal(true, Runnable {
                    runPostNavigation(action, screen, onFail)
                })
                return true
            } else if (action.preNavigation.contains("TDActionNavGetGeolocation") &&
                LocationPermissionHandler.hasFineLocationPermission(activity) ) {
                AppLog.logInfo(this, "Fetching geolocation")
                requestGeolocation(onFail)
                return true

            }
        }
        return false
    }

    /**
     * The same callback runs after both failure and success, so a retry happens either way. On
     * success, the last location is sent first, but only when it is not null.
     */
    private fun requestGeolocation(onTryAgain: Runnable?) {
        activity.locationHandler
            .requestCurrentLocation(
                currentScreen,
                Runnable {
                    AppLog.logInfo(this, "Failed to get geolocation")
                    onTryAgain?.run()
                },
                Runnable { },
                Runnable {
                    val location: Location? = activity.locationHandler
                        .lastLocation
                    if (location != null) {
                        AppLog.logInfo(this, "Successfully retrieved geolocation")
                        LocationUtils.sendLocation(eventHandler, location)
                    }
                    onTryAgain?.run()
                })
    }

    private val currentScreen get() = vcDataProvider.currentScreen
    private val activity get() = vcDataProvider.activity
    private val navigator get() = vcDataProvider.navigator
    private val eventHandler get() = vcDataProvider.eventHandler
}
