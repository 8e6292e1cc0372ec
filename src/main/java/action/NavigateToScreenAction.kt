/*
 * Runs a field action that opens another form screen. execute may first validate the current form,
 * then loads the target screen by the action's value and lets PreNavigationHandler try to handle
 * it. If the handler does not take it, execute either goes back or shows the screen with request
 * parameters taken from the action data. Every context value is read from VcDataProvider at the
 * moment it is used.
 */
package action

import app.ui.AppLog
import app.ui.JsonMapper
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormScreen
import provider.PreNavigationHandler
import provider.RequestBuilder
import provider.VcDataProvider
import screens.ScreenController

class NavigateToScreenAction(
    private val action: FieldAction,
    private val vcDataProvider: VcDataProvider,
    private val urlRequestBuilder: RequestBuilder,
    private val preNavigationHandler: PreNavigationHandler
) : Action {

    /**
     * Returns the action data's "url_request_data" object as a map, but only when the
     * pre-navigation list asks for forwarding. It returns null in every other case, and also when
     * the conversion throws, in which case the error is logged.
     */
    private fun getForwardedParams(action: FieldAction): HashMap<String, Any>? {
        var forwardedParams: HashMap<String, Any>? = null
        if (action.preNavigation.contains("TDActionNavForwardUrlRequestParams") && action.data != null && action.data?.has("url_request_data")!!) {
            try {
                forwardedParams =
                    JsonMapper.toMap(action.data?.optJSONObject("url_request_data"))
            } catch (e: java.lang.Exception) {
                AppLog.logError(this, "getForwardedParams error: " + e.message)
            }
        }
        return forwardedParams
    }

    override fun execute() {
        // Parameters are read before validation, so a conversion error is logged even when failed
        // validation then stops the action.
        val forwardParams = getForwardedParams(action)
        if (action.needsValidation && !currentScreen.validateForm()) {
            return
        }

        activity.prepareForNavigation()
        val screen: ScreenController? =
            FormScreen.loadScreenByIdentifier(
                sdkContext, action.value, urlRequestBuilder.buildRequest(), session, action.data
            )
        if (screen != null) {
            AppLog.logInfo(
                this,
                " found screen for identifier: " + action.value + ", name: " + screen.formScreen.name + ", progress: " + screen.formScreen.progress + ", controller: " + screen.formScreen.osController
            )
            // Because onFail is null here, nothing extra runs when the handler's asynchronous work
            // fails.
            if (preNavigationHandler.handlePreNavigation(action, screen, null)) {
                AppLog.logInfo(this, " screen action pre-navigation handled: " + action.preNavigation)
            } else if (screen.formScreen.progress == 0 && activity.navigator.canGoBack()) {
                activity.navigator.goBack()
            } else {
                navigator.showScreen(
                    screen,
                    true,
                    null,
                    forwardParams
                )
            }
        } else AppLog.logError(this, " ERROR: no screen found for identifier: " + action.value)

    }

    private val sdkContext get() = vcDataProvider.sdkContext
    private val currentScreen get() = vcDataProvider.currentScreen
    private val activity: MainActivity get() = vcDataProvider.activity
    private val navigator get() = vcDataProvider.navigator
    private val session get() = vcDataProvider.session
}
