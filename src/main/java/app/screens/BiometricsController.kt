package app.screens

import com.gardafen.members.sdk.GardafenSdk
import screens.ScreenController

class BiometricsController : ScreenController() {

    companion object {
        @JvmField
        var controllerName: String = "BiometricsViewController"
    }

    private fun enableBiometrics() {
        val user = GardafenSdk.eventBus.currentUser()
        user?.biometricsEnabled = true
        dismissScreen()
    }

    /**
     * Only success enables biometrics and dismisses; failures fall through to the base handling.
     */
    fun handleBiometricsResult(success: Boolean, action: Int) {
        if (success) {
            enableBiometrics()
        } else {
            super.handleResult(success, action)
        }
    }

    override fun handleResult(success: Boolean, action: Int?) {
        // action must be non-null here, or this throws.
        handleBiometricsResult(success, action!!)
    }
}
