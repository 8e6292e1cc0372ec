/*
 * Walks the device-services screen through its chain of requests: turning Bluetooth on, then
 * asking for location, then closing back to the screen beneath it. A listener screen is shown
 * first so that permission outcomes have a PermissionListener to report to. Each outcome is
 * recorded in heard, and the test checks both their order and when the services screen gives way.
 * The last step checks that an empty result for the video request is also reported as a denial.
 */
package app.screens

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import permissions.PermissionListener
import permissions.PermissionType
import testing.App

@RunWith(RobolectricTestRunner::class)
class ServiceRequestTest {
    @Test
    fun theButtonAsksForEachRequiredServiceInTurnThenCloses() {
        val activity = App.start()
        val heard = mutableListOf<String>()
        // This anonymous controller is both a screen and a PermissionListener; it sits under the
        // services screen and collects grants and denials as strings.
        activity.navigator.showScreen(object : screens.ScreenController(), PermissionListener {
            override fun onPermissionGranted(permissionType: PermissionType) { heard += "granted $permissionType" }
            override fun onPermissionDenied(permissionType: PermissionType) { heard += "denied $permissionType" }
        }.apply { formScreen = FormScreen().apply { name = "Listener" } }, false, null, null)
        val screen = FormScreen.loadScreenByName(activity, "DeviceServices") as ServiceRequestController
        activity.navigator.showScreen(screen, false, null, null)

        val button = FormField.getFieldByName(screen.formScreen.fields, "requestServicesButton")
        button.clickActionListener.onClick(button)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // Enabling the shadow adapter and sending the state change broadcast lets the screen move
        // past Bluetooth; the main looper must be idled for the receiver to run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
        shadowOf(Looper.getMainLooper()).idle()
        // 12345 is the request code of the location request, and the results below repeat it so
        // they are routed back to this screen.
        assertEquals(12345, shadowOf(activity).lastRequestedPermission.requestCode)

        // A cancelled request (no results) counts as a denial.
        activity.onRequestPermissionsResult(12345, arrayOf(), intArrayOf())
        // Even after a plain denial, the services screen stays on top.
        activity.onRequestPermissionsResult(12345, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("DeviceServices", activity.navigator.controller.formScreen.name)
        // Granting the permission through the application shadow makes the permission check pass
        // as well as the result array; only then does the screen close back to Listener.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(12345, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf("denied LOCATION", "denied LOCATION", "granted LOCATION"), heard)
        assertEquals("Listener", activity.navigator.controller.formScreen.name)

        // The video request uses its own request code, 56789, and an empty result for it must also
        // be reported as a denial.
        screen.requestVideoPermissions(app.ui.ServiceType.PERMISSIONS_VIDEO)
        activity.onRequestPermissionsResult(56789, arrayOf(), intArrayOf())
        assertEquals("denied VIDEO", heard.last())
    }
}
