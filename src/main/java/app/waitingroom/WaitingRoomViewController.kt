/*
 * Runs the waiting room screen: it reads a ConnectionConfig from the screen data, asks for video
 * permission and, once video is granted, builds and starts a Connector. Permission results come
 * back through the PermissionListener methods: a grant creates the connector if none exists, and a
 * denial queues an action that closes the screen. The queued action runs on the next resume or
 * activity event. Stopping, suspending or detaching the view releases the connector, drops any
 * queued action and cancels its coroutine. Back presses ask for confirmation before leaving.
 */
package app.waitingroom

import app.screens.ServiceRequestController
import app.ui.AppLog
import app.ui.AppUtils
import app.ui.ServiceType
import app.ui.VideoPermissions
import app.util.StringResources
import app.util.getScreenData
import comm.CommClient
import comm.ConnectionTimeouts
import comm.Connector
import comm.HandshakeUrls
import com.gardafen.members.sdk.views.ClickActionListener
import events.ActivityKey
import events.ActivityType
import json.JsonDeserializers
import json.JsonParser
import comm.config.CommClientConfig
import permissions.PermissionListener
import permissions.PermissionType
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Controller for the waiting room screen.
 */
class WaitingRoomViewController : ServiceRequestController(), PermissionListener {
    /**
     * Non-null only after createConnector succeeded and until releaseConnector; the null check in
     * onPermissionGranted keeps a second connector from being built.
     */
    private var connector: Connector? = null
    private var connectionConfig: ConnectionConfig? = null
    /**
     * The SupervisorJob lets releaseConnector cancel the children while the scope stays usable for
     * later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the delayed dismissal queued by a video denial until the next resume or activity event
     * runs it.
     */
    private var pendingPermissionAction: (() -> Unit)? = null

    override fun onScreenLoaded(screen: FormScreen?) {
        super.onScreenLoaded(screen)

        // A missing deserializer or unparsable data leaves connectionConfig null, so no permission
        // request is queued and no connector is ever created.
        screen?.getScreenData()?.let { screenData ->
            val parser = runCatching {
                JsonDeserializers.jsonDeserializableMap[ConnectionConfig::class]
                    ?: throw IllegalStateException(
                        "No [${JsonParser::class.simpleName}] found for class ${ConnectionConfig::class}. " +
                            "It should be added manually to ${JsonDeserializers::class.qualifiedName}.jsonDeserializableMap"
                    )
            }.onFailure {
                AppLog.logError(JsonDeserializers, it.message)
            }.getOrNull()
            val result = parser?.fromJsonOrNull(screenData) as ConnectionConfig?
            result?.let {
                connectionConfig = it
                // The connector is not created here; that waits until a VIDEO grant reaches
                // onPermissionGranted.
                requests.add(ServiceType.PERMISSIONS_VIDEO)
                advanceRequests()
            }
        }
    }

    override fun onViewStopped() {
        super.onViewStopped()
        releaseConnector()
    }

    override fun onResume() {

        // Reports VIDEO as granted to the listeners whenever the required permissions are already
        // held, so a grant made while the screen was away still leads to a connector.
        notifyVideoPermission()

        pendingPermissionAction?.invoke()
    }

    override fun onSuspend() {
        super.onSuspend()
        releaseConnector()
    }

    override fun onActivityEvent(
        activityType: ActivityType,
        screenActivityData: HashMap<ActivityKey, Any>?
    ) {
        super.onActivityEvent(activityType, screenActivityData)

        notifyVideoPermission()

        pendingPermissionAction?.invoke()
    }

    override fun onDetach() {
        super.onDetach()
        releaseConnector()
    }

    override fun isCloseable() = true

    /**
     * Only the OK button sets leaving and dismisses; cancelling the dialog leaves the screen as it
     * is.
     */
    override fun onBackPressed(): Boolean {

        val title = StringResources.localize("Are you sure you want to leave?")
        val cancelText = activity.getString(android.R.string.cancel)

        val yesButton = FormField().apply {
            this.title = activity.getString(android.R.string.ok)
            color = "green"
            clickActionListener = ClickActionListener {
                activity.setLeaving(true)
                dismiss()
            }
        }

        activity.showDialog(
            title,
            null,
            null,
            cancelText,
            listOf(yesButton),
            false,
            null
        )

        return false
    }

    override fun onPermissionGranted(permissionType: PermissionType) {
        // Grants can be reported many times from onResume and onActivityEvent, so the connector
        // check keeps this to one connector; without a parsed config nothing happens.
        if (permissionType == PermissionType.VIDEO && connector == null) {
            connectionConfig?.let { initConnector(it) }
        }
    }

    override fun onPermissionDenied(permissionType: PermissionType) {
        if (permissionType == PermissionType.VIDEO) {
            // The action is only stored, and repeated denials replace it. When run, it waits 500
            // ms, dismisses and shows a message. Being launched in scope, it is cancelled by
            // releaseConnector.
            pendingPermissionAction = {
                scope.launch {
                    delay(500)
                    dismiss()
                    activity.showMessage(StringResources.localize("Required permission denied"))
                }
            }
        }
    }

    @Suppress("LongMethod")
    private fun initConnector(
        config: ConnectionConfig
    ): Result<Connector>? {

        val attendeeToken = config.attendeeToken
        val waitingHandshakeUrl = config.waitingHandshakeUrl

        // With an empty token or URL no connector is created and null is returned, with nothing
        // logged.
        if (attendeeToken.isEmpty() || waitingHandshakeUrl.isEmpty()) {
            return null
        }

        // A timeout of 0 means the server sent none; the defaults apply then
        val bgTimeoutInMs = if (config.backgroundTimeout == 0L) DEFAULT_BACKGROUND_TIMEOUT_MS
            else TimeUnit.SECONDS.toMillis(config.backgroundTimeout)
        // For example, 0 gives 3_600_000 ms, while 90 seconds gives 90_000 ms.
        val sessionDurationInMs = if (config.globalTimeout == 0L) DEFAULT_GLOBAL_TIMEOUT_MS
            else TimeUnit.SECONDS.toMillis(config.globalTimeout)

        // On timeout, only the first timeout action is handled; a null or empty list does nothing.
        val timeouts = ConnectionTimeouts(
            conferenceId = config.conferenceId,
            attendeeId = config.attendeeId,
            attendeeToken = attendeeToken,
            bgTimeoutInMs = bgTimeoutInMs,
            sessionTimeoutInMs = sessionDurationInMs,
            actions = {
                config.timeoutActions?.takeIf { it.isNotEmpty() }?.let { timeoutActions ->
                    handleAction(timeoutActions.first(), null)
                }
            }
        )

        // Failure is only logged; connector stays null, so a later video grant tries again.
        return CommClient
            .create(
                activity,
                commClientConfig = CommClientConfig(HandshakeUrls(waitingHandshakeUrl, config.heartbeatHandshakeUrl))
            )
            .connectors
            .createConnector(timeouts)
            .onSuccess { connector ->
                this.connector = connector
                activity.connectorRegistry().register(connector)

                config.sessionReadyAction?.let { sessionReadyAction ->
                    connector.setOnReadyListener {
                        handleAction(sessionReadyAction, null)
                    }
                }

                // The ready listener is set before start(), so a ready signal raised right after
                // starting is not missed.
                connector.start()
            }
            .onFailure {
                AppLog.logError(this, "initConnector error: ${it.message}")
            }
    }

    /**
     * Clears the ready listener before release, so a released connector can no longer trigger
     * sessionReadyAction. Setting connector to null lets a later grant build a new one.
     */
    private fun releaseConnector() {
        connector?.let {
            it.setOnReadyListener(null)
            it.release()
        }
        connector = null
        pendingPermissionAction = null
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Does nothing while any required permission is missing; denials are not reported from here.
     */
    private fun notifyVideoPermission() {
        if (AppUtils.hasPermissions(activity, VideoPermissions.requiredPermissions)) {
            permissionListeners.forEach {
                it.onPermissionGranted(PermissionType.VIDEO)
            }
        }
    }

    companion object {
        /**
         * Both defaults are in milliseconds: 20 seconds in the background and one hour for the
         * whole session.
         */
        private const val DEFAULT_BACKGROUND_TIMEOUT_MS = 20_000L
        private const val DEFAULT_GLOBAL_TIMEOUT_MS = 3_600_000L
    }
}
