/*
 * Each constant's requestAccess checks the device and calls exactly one ServiceRequestHandler
 * method. It passes itself, so the handler knows which requirement it answers. completeRequest
 * means the need is already met; the other methods ask the user. Video always goes to the handler,
 * which decides for itself.
 */
package app.ui

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.gardafen.members.sdk.MainActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status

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
            // The permission comes before the switch: a missing permission is asked for first, and
            // the location switch is looked at only once the permission is granted.
            activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ->
                handler.requestLocationPermission(this)
            // Any status other than "on" takes the else branch, which hands the handler a
            // resolvable exception whose intent opens the system location settings.
            AppUtils.getLocationServiceStatus(activity) == "on" -> handler.completeRequest(this)
            else -> handler.requestLocationServices(this, ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null,
                PendingIntent.getActivity(activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE))))
        }
    },
    PERMISSIONS_VIDEO("video") {
        override fun requestAccess(handler: ServiceRequestHandler, activity: MainActivity) =
            handler.requestVideoPermissions(this)
    };

    abstract fun requestAccess(handler: ServiceRequestHandler, activity: MainActivity)
}
