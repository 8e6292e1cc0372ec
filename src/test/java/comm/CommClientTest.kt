/*
 * Tests the communication client and its connectors against the test server: creation, start
 * rules, the waiting room, the heartbeat and the session timeout. CommClient.create returns the
 * same instance for the same config, and after shutdown the client holds no connection. A
 * connector is built from ConnectionTimeouts, whose lambda counts timeout actions. After start it
 * reports STARTED and, once the server admits its token, READY; the heartbeat or the session
 * timeout ends it with a result string. Each test starts the app afresh and shuts the client down
 * at the end.
 */
package comm

import org.robolectric.RuntimeEnvironment
import events.ConnectorEvent
import comm.config.CommClientConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.App
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CommClientTest {

    @Test
    fun connectorJoinsTheWaitingRoomUntilTheProviderAdmits() {
        App.start()
        // Both handshake paths are given, so this connector both polls the waiting room and sends
        // heartbeats.
        val config = CommClientConfig(HandshakeUrls("waiting_room/handshake", "heartbeat/handshake"))
        val client = CommClient.create(RuntimeEnvironment.getApplication(), commClientConfig = config)
        assertSame(client, CommClient.create(RuntimeEnvironment.getApplication(), commClientConfig = config))
        // Shutting down before any connector exists leaves no connection, and the client still
        // creates connectors afterwards.
        client.shutdown()
        assertNull(client.getConnection())

        var timedOut = 0
        val conn = client.connectors
            .createConnector(ConnectionTimeouts("c1", "a1", "tok-1", 20_000, 60_000) { timedOut++ })
            .getOrThrow()
        val events = mutableListOf<ConnectorEvent.Status>()
        conn.addListener(object : connector.ConnectorEventListener {
            override fun handle(event: ConnectorEvent) {
                events += event.status
            }
        })
        var ready = 0
        conn.setOnReadyListener { ready++ }
        conn.start()
        // A second start while the connector is running throws instead of starting over.
        assertThrows(connector.Connector.ConnectorAlreadyRunningException::class.java) { conn.start() }
        assertEquals("tok-1", client.getConnection()?.token)

        // Polling and beating both use the token, and READY is not reported until the server
        // admits it.
        App.waitFor { App.server.requests.contains("POST /waiting_room/poll") && App.server.beats.contains("beat-tok-1") }
        assertEquals(0, ready)
        // Admitting the token under the set's lock lets the next poll see it, after which the
        // ready listener fires once.
        synchronized(App.server.admitted) { App.server.admitted.add("tok-1") }
        App.waitFor { ready == 1 }
        assertEquals(listOf(ConnectorEvent.Status.STARTED, ConnectorEvent.Status.READY), events)

        // Shutdown while the connector is live ends it as RELEASED; a later start throws the
        // aborted exception, and the timeout action never ran.
        client.shutdown()
        assertEquals("RELEASED", conn.getResult())
        assertNull(client.getConnection())
        assertThrows(connector.Connector.ConnectorAbortedException::class.java) { conn.start() }
        assertEquals(0, timedOut)
    }

    @Test
    fun theHeartbeatReportingTheEndRunsTheTimeoutActions() {
        App.start()
        val config = CommClientConfig(HandshakeUrls("waiting_room/handshake", "heartbeat/handshake"))
        val client = CommClient.create(RuntimeEnvironment.getApplication(), commClientConfig = config)
        var actions = 0
        val conn = client.connectors.createConnector(ConnectionTimeouts("c2", "a2", "tok-2", 20_000, 60_000) { actions++ }).getOrThrow()
        conn.start()
        App.waitFor { App.server.beats.contains("beat-tok-2") }
        // Marking the token ended makes the heartbeat report the end, which runs the action once
        // and leaves the result ENDED.
        synchronized(App.server.ended) { App.server.ended.add("tok-2") }
        App.waitFor { actions == 1 }
        assertEquals("ENDED", conn.getResult())
        // The session's timeout after its end runs nothing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(1, actions)
        client.shutdown()
    }

    @Test
    fun aSessionPastItsTimeoutRunsTheTimeoutActionsOnce() {
        App.start()
        // With no heartbeat path, only the session timeout can end this connector.
        val config = CommClientConfig(HandshakeUrls("waiting_room/handshake", null))
        val client = CommClient.create(RuntimeEnvironment.getApplication(), commClientConfig = config)
        var actions = 0
        // The session limit is 1 000 ms, so 3 s of looper time passes it: the action runs once and
        // the result is TIMED_OUT.
        val conn = client.connectors.createConnector(ConnectionTimeouts("c3", "a3", "tok-3", 20_000, 1_000) { actions++ }).getOrThrow()
        conn.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, actions)
        assertEquals("TIMED_OUT", conn.getResult())
        // A finished connector refuses a restart with its own exception type.
        assertThrows(connector.Connector.ConnectorFinishedException::class.java) { conn.start() }
        client.shutdown()
    }

    @Test
    fun connectorExceptionsAreIllegalStates() {
        val all = listOf(
            connector.Connector.ConnectorFailedException() to "Connector has failed.",
            connector.Connector.ConnectorAbortedException() to "Connector has been aborted.",
            connector.Connector.ConnectorFinishedException() to "Connector has finished.",
            connector.Connector.ConnectorAlreadyRunningException() to "Connector already running.",
        )
        // Each exception must be an IllegalStateException carrying its fixed message.
        all.forEach { (e, message) ->
            assertTrue(e is IllegalStateException)
            assertEquals(message, e.message)
        }
    }
}
