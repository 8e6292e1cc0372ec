/*
 * Runs an action repeatedly as a cold Flow, waiting a fixed delay before each call and emitting
 * each result. poll() first cancels any earlier collection, then the flow records its collector's
 * context so abort() can cancel it from outside. Each loop checks a global timeout measured from
 * collection start and a shutdown timeout measured from when isShuttingDown first reported true.
 * Passing either ends the loop, and only the shutdown timeout runs onShutdownAction first.
 */
package polling

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import comm.Logger
import kotlin.coroutines.CoroutineContext

class PollingAgent<T>(
    private val action: suspend () -> T,
    private val isShuttingDown: suspend () -> Boolean,
    private val onShutdownAction: suspend () -> Unit,
    private val onShutdownActionDispatcher: CoroutineDispatcher = Dispatchers.Default,
    val logger: Logger,
) : Poller<T> {
    /**
     * Null until a flow from poll() is collected, and abort() does nothing while it is null.
     */
    private var collectorContext: CoroutineContext? = null

    override fun abort() {
        logger.debug("PollingAgent: abort() called")

        collectorContext?.cancel()
    }

    fun poll(
        delay: Long,
        shuttingDownTimeout: Long,
        globalTimeout: Long,
    ): Flow<T> {
        logger.debug(
            "PollingAgent: poll() called with: delay = $delay, shuttingDownTimeout = $shuttingDownTimeout, globalTimeout = $globalTimeout",
        )

        // This cancels only the previous collection, because the new flow sets its context when it
        // is collected.
        abort()

        return flow {
            // Remember the collector's context so abort() can cancel the running poll
            collectorContext = currentCoroutineContext()
            val start = System.currentTimeMillis()
            var shuttingDownStart: Long? = null
            while (currentCoroutineContext().isActive) {
                logger.debug("PollingAgent: poll(): polling...")
                // The shutdown clock keeps its first start while shutdown stays true, and a false
                // result clears it; when the first call returns false, isShuttingDown is called
                // again.
                if (isShuttingDown() && shuttingDownStart == null) {
                    shuttingDownStart = System.currentTimeMillis()
                } else if (!isShuttingDown()) {
                    shuttingDownStart = null
                }

                // For example, shuttingDownTimeout 5000 with shutdown first seen at t=10000 ms
                // times out at the first check after t=15000.
                val shuttingDownTimedOut =
                    shuttingDownStart != null &&
                        (System.currentTimeMillis() - shuttingDownStart > shuttingDownTimeout)
                val globalTimeoutReached = (System.currentTimeMillis() - start > globalTimeout)
                if (!shuttingDownTimedOut && !globalTimeoutReached) {
                    // The wait comes before the action, so the first result arrives only after one
                    // delay.
                    delay(delay)
                    val result = action()

                    emit(result)
                } else {
                    if (shuttingDownTimedOut) {
                        withContext(onShutdownActionDispatcher) {
                            onShutdownAction()
                        }
                    }
                    // This cancels the collector's own context, so isActive turns false and the
                    // loop ends.
                    abort()
                }
            }
        }
    }
}
