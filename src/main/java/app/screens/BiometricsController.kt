/*
 * Runs a biometrics opt-in screen. The enableBiometrics action key shows the device prompt, and
 * onResult passes the outcome to handleBiometricsResult. Success turns biometrics on for the
 * current user and dismisses the screen, while failure goes back to the base controller.
 */
package app.screens

import app.screens.enableBiometrics as showBiometricsPrompt
import com.gardafen.members.sdk.GardafenSdk
import screens.ScreenController

class BiometricsController : ScreenController() {

    companion object {
        @JvmField
        var controllerName: String = "BiometricsViewController"
    }

    private fun enableBiometrics() {
        val user = GardafenSdk.eventBus.getUserData()
        // With no user data on the event bus, nothing is stored, but the screen is still
        // dismissed.
        user?.setBiometricsEnabled(true)
        dismiss()
    }

    fun handleBiometricsResult(success: Boolean, action: Int) {
        if (success) {
            enableBiometrics()
        } else {
            super.onResult(success, action)
        }
    }

    /** The screen's button ("enableBiometrics") shows the device's prompt, whose result comes to onResult. */
    override fun onAction(key: String) {
        if (key == "enableBiometrics") showBiometricsPrompt() else super.onAction(key)
    }

    override fun onResult(success: Boolean, action: Int?) {
        handleBiometricsResult(success, action!!)
    }
}
