/*
 * Runs the heartbeat and waiting-room trackers against the app's test server over real HTTP. It
 * checks that they poll after a handshake, stop when told, fail on missing tokens or failed polls,
 * and close the session after too long in the background. The session is a counter that each close
 * increments, and the background check is a lambda with a fixed answer. The trackers run on other
 * dispatchers, so the tests wait with waitFor polling instead of suspending on them.
 */
package app.signaling

import comm.HandshakeUrls
import comm.RequestSender
import comm.config.CommClientConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import network.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.PatientJoinData
import testing.App

@RunWith(RobolectricTestRunner::class)
class TrackersTest {
    /**
     * Starting the app brings up the shared test server, and only its handle is kept.
     */
    private val server = App.start().let { App.server }
    private val logger = TestLogger()
    private val network = RequestSender(logger, Dispatchers.IO, CommClientConfig(HandshakeUrls("", null)))
    private var closed = 0
    private val session = AutoCloseable { closed++ }

    private fun url(path: String) = server.url() + "/" + path

    /**
     * Checks the condition every 10 ms and fails with timed out after ten seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun heartbeatBeatsAfterItsHandshakeUntilStopped() = runBlocking {
        val tracker = HeartbeatTracker(
            network, url("heartbeat/handshake"), PatientJoinData("p1", session, 1000, 60_000), { false }, logger, Dispatchers.IO
        )
        tracker.start()
        // The server's beat list is shared across threads, so it is counted under its lock, and
        // only this tracker's token is counted.
        val ours = { synchronized(server.beats) { server.beats.count { it == "beat-p1" } } }
        waitFor { ours() >= 2 }
        // After stop, 300 ms lets any beat in flight land; the count must then stay the same for
        // another 400 ms.
        tracker.stop()
        Thread.sleep(300)
        val beats = ours()
        Thread.sleep(400)
        assertEquals(beats, ours())
        assertTrue(server.requests.contains("POST /heartbeat/handshake"))

        // No token: the handshake answers an empty body, and nothing polls.
        HeartbeatTracker(network, url("heartbeat/handshake"), PatientJoinData("", session, 1000, 60_000), { false }, logger, Dispatchers.IO)
            .start()
        Thread.sleep(400)
        // An empty token would show up as beat- with nothing after it, and no such beat may
        // appear.
        assertTrue(server.beats.none { it == "beat-" })
    }

    @Test
    fun heartbeatClosesTheSessionAfterTooLongInTheBackground() = runBlocking {
        val errors = mutableListOf<Exception>()
        // On a dispatcher other than its poller's IO, as the app's (Main), the poller runs in a producer of its own.
        HeartbeatTracker(
            network, url("heartbeat/handshake"), PatientJoinData("p2", session, 300, 60_000), { true }, logger, Dispatchers.Default
        ).apply { setErrorListener { errors += it } }.start()
        // The background lambda always answers true, so the tracker is expected to close the
        // session exactly once.
        waitFor { closed == 1 }
        // The poller's end is no error.
        Thread.sleep(300)
        assertEquals(emptyList<Exception>(), errors)
    }

    @Test
    fun providerTrackerWaitsUntilTheProviderAdmits() = runBlocking {
        val tracker = ProviderTracker(
            network, url("waiting_room/handshake"), PatientJoinData("p3", session, 1000, 60_000), { false }, logger, Dispatchers.IO
        )
        // A side thread admits p3 only after two polls, so the wait must go on through polls that
        // do not admit.
        Thread { waitFor { server.requests.count { it == "POST /waiting_room/poll" } >= 2 }; synchronized(server.admitted) { server.admitted.add("p3") } }.start()
        assertTrue(tracker.waitForProvider().isSuccess)

        // No token: the handshake answers an error with no provider session.
        val refused = ProviderTracker(network, url("waiting_room/handshake"), PatientJoinData("", session, 1000, 60_000), { false }, logger, Dispatchers.IO)
            .waitForProvider()
        // The missing provider session comes back as an IllegalArgumentException inside the Result
        // instead of being thrown.
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)

        // A poll that fails (here the server knows no such path) ends the wait with that failure.
        val gone = object : NetworkManager by network {
            // Delegates every call to the real sender but rewrites poll URLs to a path the server
            // does not have; the handshake URL contains no poll and passes through unchanged.
            override fun request(url: String, body: Map<String, String>) = network.request(url.replace("poll", "gone"), body)
        }
        val failed = ProviderTracker(gone, url("waiting_room/handshake"), PatientJoinData("p5", session, 1000, 60_000), { false }, logger, Dispatchers.IO)
            .waitForProvider()
        // The failed poll comes back as an IOException in the Result.
        assertTrue(failed.exceptionOrNull() is java.io.IOException)
    }

    @Test
    fun providerTrackerFailsAndClosesTheSessionAfterTooLongInTheBackground() = runBlocking {
        val result = ProviderTracker(
            network, url("waiting_room/handshake"), PatientJoinData("p4", session, 200, 60_000), { true }, logger, Dispatchers.IO
        ).waitForProvider()
        // With the background check always true, the wait fails and the session is still closed
        // once.
        assertTrue(result.isFailure)
        waitFor { closed == 1 }
    }
}
