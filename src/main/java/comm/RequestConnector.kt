/*
 * Drives one waiting-room join through a status machine. start creates the connection, moves to
 * STARTED, and launches three things on a scope bound to the sender's callback dispatcher: a
 * ProviderTracker wait, an optional PatientSession heartbeat and a session-length timer. The
 * provider wait leads to READY (and onReady) or to FAILED. The heartbeat's end leads to ENDED, the
 * timer or close to TIMED_OUT, and release to RELEASED. The timeout actions run at most once,
 * because ENDED and TIMED_OUT each block the other, and release never runs them.
 */
package comm

import app.signaling.HeartbeatTracker
import app.session.ReportParty
import app.session.Session
import app.session.SessionOwner
import app.session.SessionReporter
import app.session.patient.PatientSession
import app.signaling.ProviderTracker
import connector.Connector.ConnectorAbortedException
import connector.Connector.ConnectorAlreadyRunningException
import connector.Connector.ConnectorFailedException
import connector.Connector.ConnectorFinishedException
import connector.ConnectorEventListener
import connector.ConnectorListener
import events.ConnectorEvent
import events.ConnectorEvent.Status
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import logging.LoggerProvider
import session.PatientJoinData
import comm.connectors.Connection
import comm.connectors.ConnectionStore

/**
 * Joins the waiting room: it waits for the provider on the waiting handshake (ready once the
 * provider has taken the session), beats on the heartbeat handshake meanwhile (a PatientSession),
 * and runs the timeout actions when the session lasts too long, the app stays too long in the
 * background, or the heartbeat reports the session's end.
 */
class RequestConnector(
    private val timeouts: ConnectionTimeouts,
    private val connectionStore: ConnectionStore,
    private val requestSender: RequestSender,
    logger: comm.Logger,
    private val dispatcher: CoroutineDispatcher,
) : Connector, AutoCloseable, SessionOwner, SessionReporter, app.session.AdapterHolder {
    /**
     * Uses the given logger when it is also a logging.Logger; otherwise it creates one from
     * LoggerProvider's factory.
     */
    private val logger = logger as? Logger ?: LoggerProvider.getFactory().create()
    /**
     * With a SupervisorJob a failing child does not cancel its siblings, so the session timer
     * keeps running after a failed provider wait. Only release cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + requestSender.callbackDispatcher)
    private val listeners = mutableListOf<ConnectorListener>()
    private var onReady: (() -> Unit)? = null
    /**
     * Null means the connector was never started; getResult reports this as "NEW".
     */
    private var status: Status? = null
    private var providerTracker: ProviderTracker? = null
    private var patientSession: PatientSession? = null

    override var connection: Connection? = null
        private set

    override var adapter: app.call.CallController? = null

    /** The visit's call: the patient session closes it when the session ends. */
    override fun attachAdapter(adapter: app.call.CallController) {
        this.adapter = adapter
        patientSession?.attachAdapter(adapter)
    }

    override fun start() {
        // Only a null status may start, and any earlier status throws its matching exception, so
        // each connector is single-use. READY, ENDED and TIMED_OUT fall to
        // ConnectorFinishedException.
        when (status) {
            null -> Unit
            Status.STARTED -> throw ConnectorAlreadyRunningException()
            Status.FAILED -> throw ConnectorFailedException()
            Status.RELEASED -> throw ConnectorAbortedException()
            else -> throw ConnectorFinishedException()
        }
        // The connection is set before the STARTED event, so listeners can already read it.
        connection = Connection(timeouts.conferenceId, timeouts.attendeeId, timeouts.attendeeToken)
        update(Status.STARTED)
        val urls = requestSender.commClientConfig.handshakeUrls
        val joinData = PatientJoinData(
            timeouts.attendeeToken, this, timeouts.bgTimeoutInMs, timeouts.sessionTimeoutInMs
        )
        // This is re-evaluated on every call, so the trackers see the live background state.
        val isShuttingDown = { connectionStore.isInBackground() }
        val tracker = ProviderTracker(requestSender, urls.waitingUrl, joinData, isShuttingDown, logger, dispatcher)
        providerTracker = tracker
        scope.launch {
            // A thrown exception is folded into the same failure Result as a returned one.
            val result = runCatching { tracker.waitForProvider() }.getOrElse { Result.failure(it) }
            // If release, a timeout or the session's end happened during the wait, the result is
            // dropped so it does not overwrite that status.
            if (status != Status.STARTED) return@launch
            if (result.isSuccess) {
                // The status is READY before onReady runs.
                update(Status.READY)
                onReady?.invoke()
            } else {
                update(Status.FAILED, result.exceptionOrNull()?.message)
            }
        }
        // The heartbeat runs only for a non-null, non-empty url. Without it, only the timer, close
        // or release can end the connector.
        urls.heartbeatUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            patientSession = PatientSession(this, logger, dispatcher).apply {
                sessionReporter = this@RequestConnector
                initHeartbeat(HeartbeatTracker(requestSender, url, joinData, isShuttingDown, logger, dispatcher))
            }
        }
        // For example, with sessionTimeoutInMs 600000, timeOut runs ten minutes after start unless
        // release cancels the scope first.
        scope.launch {
            delay(timeouts.sessionTimeoutInMs)
            timeOut()
        }
    }

    /** The session to close on a background timeout. */
    override fun close() {
        // After release the scope is cancelled, so a later close does nothing.
        scope.launch(Dispatchers.Main.immediate) { timeOut() }
    }

    /** The heartbeat reported the session's end (or failed): the waiting room is over. */
    override fun onSessionEnded(session: Session) {
        scope.launch(Dispatchers.Main.immediate) {
            // The identity check ignores a session that stopTrackers already dropped. ENDED is
            // reached only from STARTED or READY.
            if (session !== patientSession || status != Status.STARTED && status != Status.READY) return@launch
            patientSession = null
            providerTracker?.stop()
            update(Status.ENDED)
            timeouts.actions()
        }
    }

    override fun report(party: ReportParty, info: String) {
        logger.debug("Session ended by %s: %s", party, info)
    }

    private fun timeOut() {
        // FAILED is not in this list, so a failed join still times out and runs the actions.
        if (status == Status.RELEASED || status == Status.TIMED_OUT || status == Status.ENDED) return
        logger.debug("Connector timed out")
        stopTrackers()
        update(Status.TIMED_OUT)
        timeouts.actions()
    }

    override fun getResult(): Any = status?.name ?: "NEW"

    override fun addListener(listener: ConnectorListener?) {
        // Null is ignored. The same listener added twice receives every event twice.
        listener?.let { listeners.add(it) }
    }

    override fun setOnReadyListener(listener: (() -> Unit)?) {
        onReady = listener
    }

    override fun release() {
        // The check makes release idempotent.
        if (status == Status.RELEASED) return
        stopTrackers()
        update(Status.RELEASED)
        // Listeners are cleared after the RELEASED event, so they still hear it.
        listeners.clear()
        onReady = null
        // Cancelling the scope also stops the pending provider wait and the session timer.
        scope.cancel()
    }

    private fun stopTrackers() {
        providerTracker?.stop()
        // Dropped before it ends, so its own end notice is not taken for the heartbeat's.
        patientSession?.also { patientSession = null }?.endSession()
    }

    private fun update(newStatus: Status, reason: String? = null) {
        status = newStatus
        logger.debug("Connector status: %s", newStatus)
        val event = ConnectorEvent(newStatus, reason)
        // Only listeners that are ConnectorEventListeners get status events.
        listeners.filterIsInstance<ConnectorEventListener>().forEach { it.handle(event) }
    }
}
