/*
 * Lists the biometric kinds; NONE has an empty display name.
 */
package biometrics

/**
 * A kind of biometric sign-in a device may offer, with the name the screens show.
 */
enum class BiometricType(val displayName: String) {
    NONE(""),
    FINGERPRINT("Fingerprint"),
    FACE("Face"),
    IRIS("Iris")
}
