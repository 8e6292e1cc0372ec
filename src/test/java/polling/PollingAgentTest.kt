/*
 * Checks a polling agent that emits one result per interval until a global timeout. Once its
 * shutdown check answers true, a shorter shutdown timeout applies instead, and only that case runs
 * the shutdown callback. Abort cancels a running poll.
 */
package polling

import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PollingAgentTest {
    private val logger = object : comm.Logger {
        override fun debug(message: String) = Unit
    }

    @Test
    fun pollsUntilTheGlobalTimeoutOrTheShutdownTimeout() = runBlocking {
        var count = 0
        var shutDown = false
        val timedOut = PollingAgent({ ++count }, { false }, { shutDown = true }, logger = logger)
        val results = mutableListOf<Int>()
        // With a 300 ms interval and a 750 ms limit, polls fall at about 0, 300 and 600 ms, giving
        // 1, 2, 3.
        launch { timedOut.poll(300, 10_000, 750).collect { results += it } }.join()
        assertEquals(listOf(1, 2, 3), results)
        assertFalse(shutDown)

        count = 0
        val shuttingDown = PollingAgent({ ++count }, { true }, { shutDown = true }, logger = logger)
        // With shutdown always requested, the 450 ms limit applies: polls at about 0 and 300 ms,
        // then the shutdown callback runs.
        launch { shuttingDown.poll(300, 450, 10_000).collect {} }.join()
        assertEquals(2, count)
        assertTrue(shutDown)
    }

    @Test
    fun abortStopsARunningPoll() = runBlocking {
        val agent = PollingAgent({ 1 }, { false }, {}, logger = logger)
        val job = launch { agent.poll(50, 1000, 10_000).toList() }
        delay(120)
        // After abort, the collecting job ends as cancelled rather than completing normally.
        agent.abort()
        job.join()
        assertTrue(job.isCancelled)
    }
}
