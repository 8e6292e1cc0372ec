package app.video

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build

/**
 * @param context The Android app context
 *
 * @return Boolean - Whether the camera is supported or not
 */
fun isCameraSupported(context: Context): Boolean =
    isAndroidQOrLater() && hasMatchingCamera(context)

/**
 * @return Boolean - Does this device is running Android 10(Quince Tart) or higher
 */
private fun isAndroidQOrLater(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

/**
 * @param context The Android app context
 *
 * @return Boolean - Check whether there's a matching camera or not on the device
 */
@SuppressLint("NewApi")
private fun hasMatchingCamera(context: Context): Boolean {
    // The function is only reached after the Android Q check in isCameraSupported, which is why
    // NewApi is suppressed.
    val manager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    // This returns on the first camera whose arrangement matches. A device with no cameras gives
    // false.
    for (id in manager.cameraIdList) {
        val colorFilterArrangement: Int? = getColorFilterArrangement(id, manager)
        if (isMatchingArrangement(colorFilterArrangement)) {
            return true
        }
    }
    return false
}

/**
 * @param id The camera id
 * @param manager CameraManager to find the matching CameraCharacteristics
 *
 * @return the "SENSOR_INFO_COLOR_FILTER_ARRANGEMENT" of the camera, or null if it isn't available
 */
private fun getColorFilterArrangement(id: String, manager: CameraManager): Int? {
    val characteristics: CameraCharacteristics = manager.getCameraCharacteristics(id)
    // This is null when the camera does not report the key, and then the camera never matches.
    return characteristics.get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)
}

/**
 * @param arrangement Arrangement (Nullable int value)
 *
 * @return Boolean - Is is not null && is is "SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR" or not
 */
private fun isMatchingArrangement(arrangement: Int?): Boolean {
    // Only NIR matches. Any other arrangement, or none, returns false.
    return arrangement != null && arrangement == CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR
}
