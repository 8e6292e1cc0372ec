/*
 * Reports the device's biometric hardware by checking platform features in a fixed order:
 * fingerprint, face, iris. Each call asks the package manager again, so nothing is cached. The
 * supported list carries enum names such as "FINGERPRINT", not display names. Before Android 10,
 * hardware alone counts as available; from Android 10 on, BiometricManager must also report
 * success, and a missing manager counts as unavailable.
 */
package biometrics

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build

/**
 * The device's biometric sign-in: which kinds its hardware has, and whether one can be used now.
 */
class BiometricHelper(private val context: Context) {
    /**
     * A linked map keeps that order, so the first feature present decides biometricType.
     */
    private val features = linkedMapOf(
        PackageManager.FEATURE_FINGERPRINT to BiometricType.FINGERPRINT,
        PackageManager.FEATURE_FACE to BiometricType.FACE,
        PackageManager.FEATURE_IRIS to BiometricType.IRIS
    )

    /** The kinds the hardware has, in that order (sent with requests as supported_biometrics). */
    fun getSupportedBiometrics(): List<String> =
        features.filterKeys { context.packageManager.hasSystemFeature(it) }.values.map { it.name }

    /** The first kind the hardware has, NONE when it has none. */
    val biometricType: BiometricType
        get() = features.entries.firstOrNull { context.packageManager.hasSystemFeature(it.key) }?.value ?: BiometricType.NONE

    /** A kind is there and enrolled, so a biometric prompt can be shown. */
    val isAvailable: Boolean
        get() = biometricType != BiometricType.NONE && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            context.getSystemService(BiometricManager::class.java)?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS)
}
