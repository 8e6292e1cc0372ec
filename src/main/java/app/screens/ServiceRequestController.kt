/*
 * Works through a queue of device services and permissions that a form screen lists as required,
 * one item at a time. onScreenLoaded fills the queue from the screen's required array and wires
 * the request button to advanceRequests. That method passes the head of the queue to its
 * requestAccess, with this controller as handler. The handler methods record the item as pending
 * and start a system request for bluetooth, location permission, location services or video
 * permissions; on success completeRequest removes the item and advances, and an empty queue
 * dismisses the screen. Permission outcomes are also sent to every PermissionListener among the
 * screen's field views and navigator screens.
 */
package app.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.PackageManager
import app.ui.AppUtils
import app.ui.FieldLabels
import app.ui.JsonMapper
import app.ui.LocationPermissionHandler
import app.ui.ServiceRequestHandler
import app.ui.ServiceType
import app.ui.TdLog
import app.ui.VideoPermissions
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.ClickActionListener
import com.google.android.gms.common.api.ResolvableApiException
import events.ActivityKey
import events.ActivityType
import org.json.JSONArray
import permissions.PermissionListener
import permissions.PermissionType
import screens.ScreenController

/**
 * Serves as the ServiceRequestHandler that advanceRequests passes to each queued ServiceType.
 */
open class ServiceRequestController : ScreenController(), ServiceRequestHandler {
    /**
     * Request queue
     */
    protected val requests: MutableList<ServiceType> = ArrayList()

    /**
     * Keep track of the pending service results
     */
    private var pendingRequest: ServiceType? = null

    /**
     * The required value must be a JSONArray or nothing is queued; each string equal to some
     * ServiceType key is appended, and non-strings and unknown keys are skipped. For example, with
     * ["a", 5, "b"] where only "b" matches a key, one type is queued. A key listed twice is queued
     * twice, since completeRequest removes one occurrence at a time.
     */
    private fun loadRequiredServices() {
        val required = AppUtils.getScreenValue(formScreen, "required")
        if (required !is JSONArray) return
        TdLog.logInfo(this, "required: $required")
        JsonMapper.toList(required).forEach { value ->
            if (value is String) {
                val type = ServiceType.values().firstOrNull { it.key == value }
                if (type != null) {
                    requests.add(type)
                }
            }
        }
    }

    /**
     * The head stays in the queue until completeRequest removes it, so calling this again before
     * completion requests the same item again.
     */
    protected fun advanceRequests() {
        if (requests.isNotEmpty()) {
            requests.first().requestAccess(this, activity)
        } else {
            dismiss()
        }
    }

    override fun startBluetoothService(request: ServiceType) {
        TdLog.logInfo(this, "requesting service: bluetooth")
        pendingRequest = request
        activity.registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // Completion is driven by the state-change broadcast; the result of this activity is not
        // checked here.
        activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1)
    }

    private val bluetoothReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null && action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                // Acts only while bluetooth is the pending request and the adapter reports
                // enabled; the receiver unregisters itself first so later state changes are
                // ignored.
                if (pendingRequest == ServiceType.SERVICE_BLUETOOTH && AppUtils.isBluetoothEnabled()) {
                    TdLog.logInfo(this, "bluetooth service enabled")
                    activity.unregisterReceiver(this)
                    pendingRequest?.let { completeRequest(it) }
                }
            }
        }
    }

    /**
     * Clearing the pending item and advancing here makes each success chain straight into the next
     * request.
     */
    override fun completeRequest(request: ServiceType) {
        requests.remove(request)
        pendingRequest = null
        advanceRequests()
    }

    /**
     * Every activity event marks the service screen active again; onSuspend clears it.
     */
    override fun onActivityEvent(activityType: ActivityType, map: HashMap<ActivityKey, Any>?) {
        super.onActivityEvent(activityType, map)
        activity.setServiceScreenActive(true)
    }

    override fun onSuspend() {
        super.onSuspend()
        activity.setServiceScreenActive(false)
    }

    @SuppressLint("NewApi")
    override fun requestLocationPermission(request: ServiceType) {
        TdLog.logInfo(this, "requesting permission: location")
        pendingRequest = request
        // Only the first grant result is checked because a single permission is requested; on
        // denial the listeners are told, but the item stays pending and queued.
        activity.setPermissionResultListener { requestCode, _, grantResults ->
            if (requestCode == LocationPermissionHandler.REQUEST_CODE
                && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                TdLog.logInfo(this, "location permission granted")
                permissionListeners.forEach { listener: PermissionListener ->
                    listener.onPermissionGranted(PermissionType.LOCATION)
                }
                pendingRequest?.let { completeRequest(it) }
            } else {
                permissionListeners.forEach { listener: PermissionListener ->
                    listener.onPermissionDenied(PermissionType.LOCATION)
                }
            }
        }
        // The request code must match the one checked in the listener above.
        activity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            LocationPermissionHandler.REQUEST_CODE,
        )
    }

    /**
     * Computed on each access, so it reflects the current field views and navigator screens.
     */
    protected val permissionListeners: List<PermissionListener>
        get() =
            (FieldLabels.collectViews(formScreen.fields) +
                navigator.screens)
                .filterIsInstance<PermissionListener>()

    /**
     * Request the listed required service
     * @param request service to request
     * @param e exception from failed service request
     */
    override fun requestLocationServices(request: ServiceType, e: Exception) {
        // Only a resolvable failure leads to a prompt; any other exception returns without
        // recording a pending request.
        if (e is ResolvableApiException) {
            TdLog.logInfo(this, "requesting service: location")
            pendingRequest = request
            try {
                // Completes only on RESULT_OK with the same request code given to
                // startResolutionForResult while location is pending; a cancelled dialog, or an
                // intent that cannot be sent, leaves the item queued.
                activity.setActivityResultListener { requestCode: Int, resultCode: Int, data: Intent? ->
                    if (requestCode == 357418
                        && resultCode == Activity.RESULT_OK
                    ) {
                        if (pendingRequest == ServiceType.SERVICE_LOCATION) {
                            TdLog.logInfo(this, "location services enabled")
                            pendingRequest?.let { completeRequest(it) }
                        }
                    }
                }
                e.startResolutionForResult(activity, 357418)
            } catch (ignored: IntentSender.SendIntentException) {
            }
        }
    }

    override fun onScreenLoaded(screen: FormScreen?) {
        super.onScreenLoaded(screen)
        // The queue is filled after the base class has loaded the screen, because formScreen is
        // read here.
        loadRequiredServices()
        // The button starts the queue and is also how the user resumes after a denied or cancelled
        // request.
        FormField.getFieldByName(formScreen.fields, "requestServicesButton")?.let {
            it.clickActionListener = ClickActionListener {
                advanceRequests()
            }
        }
    }

    /**
     * Request required device perission list video permissions
     */
    override fun requestVideoPermissions(request: ServiceType) {
        TdLog.logInfo(this, "requesting permissions: video")
        pendingRequest = request
        // An empty grantResults (the request was cancelled) counts as denied.
        activity.setPermissionResultListener { requestCode, _, grantResults ->
            if (requestCode == 56789
                && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            ) {
                TdLog.logInfo(this, "Video permissions granted")
                permissionListeners.forEach { listener: PermissionListener ->
                    listener.onPermissionGranted(PermissionType.VIDEO)
                }
                pendingRequest?.let { completeRequest(it) }
            } else {
                permissionListeners.forEach { listener: PermissionListener ->
                    listener.onPermissionDenied(PermissionType.VIDEO)
                }
            }
        }
        // The request code must match the one the listener checks, and success needs every
        // permission in VideoPermissions.requiredPermissions granted; otherwise each listener gets
        // a denial and the item stays queued.
        activity.requestPermissions(
            VideoPermissions.requiredPermissions.toTypedArray(),
            56789
        )
    }
}
