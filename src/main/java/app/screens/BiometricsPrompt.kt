/*
 * A ScreenController extension that shows the platform BiometricPrompt (API 28 and up) and turns
 * its outcome into onResult calls with BIOMETRICS_REQUEST.
 */
package app.screens

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import com.gardafen.members.sdk.GardafenSdk
import screens.ScreenController

/** The request code of the biometric prompt that enableBiometrics shows. */
const val BIOMETRICS_REQUEST = 1

/**
 * Shows the device's biometric prompt for the screen; its outcome comes back through the screen's
 * onResult(result, BIOMETRICS_REQUEST), a cancel as false.
 */
fun ScreenController.enableBiometrics() {
    // The main executor runs the button and callbacks on the main thread, where onResult can touch
    // the screen.
    val executor = activity.mainExecutor
    BiometricPrompt.Builder(activity)
        .setTitle(GardafenSdk.baseHelper.getLocalizedString(activity.biometricHelper.biometricType.displayName))
        .setNegativeButton(GardafenSdk.baseHelper.getLocalizedString("Cancel"), executor) { _, _ -> onResult(false, BIOMETRICS_REQUEST) }
        .build()
        .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true, BIOMETRICS_REQUEST)

            // Errors include lockouts and cancels by the system or the user, and all give false. A
            // single unrecognized attempt reports nothing, since onAuthenticationFailed is not
            // overridden, and the prompt stays up.
            override fun onAuthenticationError(code: Int, message: CharSequence) = onResult(false, BIOMETRICS_REQUEST)
        })
}
