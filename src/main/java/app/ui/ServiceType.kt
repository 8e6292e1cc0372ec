package app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.gardafen.members.sdk.MainActivity

/**
 * A device service or permission that a screen may require ("required": [key, ...]); each asks the
 * user only for what is not there yet, and completes at once otherwise.
 */
enum class ServiceType(val key: String) {
    SERVICE_BLUETOOTH("bluetooth") {
        override fun requestAccess(handler: ServiceRequestHandler, activity: MainActivity) =
            if (AppUtils.isBluetoothEnabled()) handler.completeRequest(this) else handler.startBluetoothService(this)
    },
    SERVICE_LOCATION("location") {
        override fun requestAccess(handler: ServiceRequestHandler, activity: MainActivity) = when {
            activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                handler.requestLocationPermission(this)
            AppUtils.getLocationServiceStatus(activity) == "on" -> handler.completeRequest(this)
            else -> handler.requestLocationServices(this, e7.i_2(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
        }
    },
    PERMISSIONS_VIDEO("video") {
        override fun requestAccess(handler: ServiceRequestHandler, activity: MainActivity) =
            handler.requestVideoPermissions(this)
    };

    abstract fun requestAccess(handler: ServiceRequestHandler, activity: MainActivity)
}
