/*
 * Checks how a patient session ends in each case, using fakes that write to one log so that the
 * order of calls can be asserted. The session runs on Dispatchers.Unconfined, so the heartbeat's
 * start runs at once on the test thread, which is why the log reads start on main. Ending must
 * stop the heartbeat, drop its listeners, tell the owner and report who left. When a call adapter
 * is attached, those steps wait until the adapter reports it has closed.
 */
package app.session

import app.call.CallController
import app.session.patient.PatientSession
import app.signaling.HeartbeatController
import app.signaling.ProviderState
import app.signaling.TestLogger
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test

class PatientSessionTest {
    private val log = mutableListOf<String>()
    private val owner = object : SessionOwner {
        override fun onSessionEnded(session: Session) {
            log += "ended"
        }
    }
    private val reporter = object : SessionReporter {
        override fun report(party: ReportParty, info: String) {
            log += "report $party $info"
        }
    }
    private val call = object : CallController {
        var onClosed: (() -> Unit)? = null
        override fun close() {
            log += "close"
        }

        override fun setOnClosedListener(listener: (() -> Unit)?) {
            onClosed = listener
        }
    }
    private val heartbeat = object : HeartbeatController {
        var events: ((ProviderState, String) -> Unit)? = null
        var errors: ((Exception) -> Unit)? = null
        override suspend fun start() {
            // The coroutine debug suffix after " @" is cut off, so the thread name compares the
            // same with debug mode on or off.
            log += "start on " + Thread.currentThread().name.substringBefore(" @")
        }

        override fun stop() {
            log += "stop"
        }

        override fun setEventListener(listener: ((ProviderState, String) -> Unit)?) {
            events = listener
        }

        override fun setErrorListener(listener: ((Exception) -> Unit)?) {
            errors = listener
        }
    }

    /**
     * Each call makes a new session, while the fakes and the log are shared within a test.
     */
    private fun session() = PatientSession(owner, TestLogger(), Dispatchers.Unconfined).also { it.sessionReporter = reporter }

    @Test
    fun endingWithoutAnAdapterStopsTheHeartbeatAndReportsTheLeave() {
        session().apply { initHeartbeat(heartbeat) }.endSession()
        assertEquals(listOf("start on main", "stop", "ended", "report USER leave"), log)
        assertEquals(null, heartbeat.events)
        assertEquals(null, heartbeat.errors)
    }

    @Test
    fun endingWithAnAdapterWaitsForItsCloseOnce() {
        session().apply { attachAdapter(call) }.endSession()
        assertEquals(listOf("close"), log)
        // Invoking the stored close listener is what lets the session finish ending, and the
        // listener is expected to be cleared afterwards.
        call.onClosed!!.invoke()
        assertEquals(listOf("close", "ended", "report USER leave"), log)
        assertEquals(null, call.onClosed)
    }

    @Test
    fun heartbeatErrorsAndEventsEndTheSession() {
        session().apply { attachAdapter(call); initHeartbeat(heartbeat) }
        // A heartbeat error closes the call and reports ERROR with the message, without waiting
        // for the adapter's close callback.
        heartbeat.errors!!.invoke(Exception("boom"))
        assertEquals(listOf("start on main", "close", "stop", "ended", "report ERROR boom"), log)
        log.clear()
        session().apply { initHeartbeat(heartbeat) }
        // The DONE provider state ends the session and reports the provider with the event text.
        heartbeat.events!!.invoke(ProviderState.DONE, "x")
        assertEquals(listOf("start on main", "stop", "ended", "report PROVIDER x"), log)
        // DONE's ordinal is expected to stay 1.
        assertEquals(1, ProviderState.DONE.ordinal)
    }
}
