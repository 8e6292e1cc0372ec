/*
 * Ends a patient call session on a user leave, on a heartbeat error or on a heartbeat end event.
 * Each of these paths tears down the adapter and the heartbeat, then tells sessionOwner the
 * session ended and reports who ended it. When an adapter is attached, endSession waits for the
 * adapter's closed callback before notifying and reporting. When none is attached, it notifies and
 * reports at once. The heartbeat runs in coroutineScope, which endSession cancels.
 */
package app.session.patient

import app.call.CallController
import logging.Logger
import app.session.ReasonMapper
import app.session.ReportParty
import app.session.SessionOwner
import app.session.SessionReporter
import app.signaling.HeartbeatController
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PatientSession(
    private val sessionOwner: SessionOwner,
    private val logger: Logger,
    coroutineDispatcher: CoroutineDispatcher
) : HeartbeatSession {

    private var heartbeatController: HeartbeatController? = null
    private val coroutineScope = CoroutineScope(coroutineDispatcher)

    override var adapter: CallController? = null
    var sessionReporter: SessionReporter? = null

    /**
     * Either branch notifies the owner and reports a USER "leave" exactly once; with an adapter
     * this happens later, from its closed callback.
     */
    override fun endSession() {
        adapter?.let {
            leaveRtcSession(it)
        } ?: run {
            closeSession()
            sessionOwner.onSessionEnded(this)
            sessionReporter?.report(ReportParty.USER, "leave")
        }
        coroutineScope.cancel()
    }

    override fun attachAdapter(adapter: CallController) {
        logger.debug("Adapter attached to ${PatientSession::class.java.simpleName}.")
        this.adapter = adapter
    }

    /**
     * Expected before the session ends, since endSession cancels the scope that start() is
     * launched in.
     */
    override fun initHeartbeat(heartbeat: HeartbeatController) {
        heartbeatController = heartbeat

        heartbeatController?.setErrorListener {
            logger.error("Heartbeat error: ${it.message ?: it.javaClass.simpleName}.")
            closeSession()
            sessionOwner.onSessionEnded(this)
            // Uses the exception's message as the report text, or a fixed text when it has none.
            sessionReporter?.report(ReportParty.ERROR, it.message ?: "heartbeat error occurred.")
        }

        heartbeatController?.setEventListener { reason, info ->
            logger.debug("Heartbeat session ended. Reason: $reason, info: $info.")
            closeSession()
            sessionOwner.onSessionEnded(this)
            // ReasonMapper decides which party the end is reported against.
            sessionReporter?.report(ReasonMapper.toReportParty(reason), info)
        }

        coroutineScope.launch {
            heartbeat.start()
        }
    }

    private fun leaveRtcSession(
        rtcSession: CallController
    ) {
        // The listener clears itself first so it runs at most once, then notifies and reports.
        rtcSession.setOnClosedListener {
            rtcSession.setOnClosedListener(null)
            sessionOwner.onSessionEnded(this)
            sessionReporter?.report(ReportParty.USER, "leave")
        }
        closeSession()
    }

    private fun closeSession() {
        logger.debug("Closing session.")

        adapter?.close()

        // Detaches both listeners before stopping, so later heartbeat callbacks no longer reach
        // this session.
        heartbeatController?.let {
            it.setErrorListener(null)
            it.setEventListener(null)
            it.stop()
        }
    }
}
