/*
 * Sends the join token to the handshake URL once and parses the reply into a heartbeat descriptor.
 * If a descriptor is found, it builds a poller that keeps posting the descriptor's own token to
 * the descriptor's URL. Each polled body is mapped to a state and an info string for the event
 * listener, and errors other than cancellation go to the error listener. start() suspends through
 * the handshake, launches the polling flow in the tracker's scope and then returns. stop() aborts
 * the poller and cancels that scope.
 */
package app.signaling

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.Logger
import network.NetworkManager
import okhttp3.Response
import polling.PollingAgent
import polling.Poller
import response.ResponseCallback
import response.ResponseMapper
import response.ResponseParser
import response.ResponseType
import session.PatientJoinData

/**
 * Performs a heartbeat handshake and then polls the heartbeat endpoint periodically.
 *
 * Owns its own CoroutineScope for independent lifecycle management.
 */
class HeartbeatTracker(
    private val networkManager: NetworkManager,
    private val handshakeUrl: String,
    private val patientJoinData: PatientJoinData,
    private val isShuttingDown: () -> Boolean,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher,
): HeartbeatController {

    /**
     * stop() cancels this SupervisorJob for good, so a later start() still runs the handshake, but
     * its launchIn is cancelled at once.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Stays null until a handshake yields a heartbeat, so stop() before that only cancels the
     * scope.
     */
    private var activeRequest: Poller<Response>? = null

    /**
     * Both listeners are read at each response, so they can be set before or after start(). The
     * event listener runs on Dispatchers.IO, upstream of flowOn, and the error listener runs on
     * the scope's dispatcher.
     */
    private var eventListener: ((ProviderState, String) -> Unit)? = null
    private var errorListener: ((Exception) -> Unit)? = null

    override suspend fun start() {
        logger.debug("HeartbeatTracker: start() called")

        val pingData = withContext(Dispatchers.IO) {
            val pingCall = networkManager.submit(
                url = handshakeUrl,
                body = mapOf("token" to patientJoinData.token)
            )
            // The same callback is registered for cancellation, so cancelling start() reaches the
            // call while it is in flight.
            suspendCancellableCoroutine<Response> { cont ->
                val cb = ResponseCallback(pingCall, cont)
                pingCall.enqueue(cb)
                cont.invokeOnCancellation(cb)
            }
        }

        // Any exception thrown here or in the handshake is not caught and leaves start().
        val bodyString = ResponseParser.bodyOf(pingData)
        val heartbeat = if (bodyString != null) {
            logger.debug("Heartbeat handshake response body: $bodyString")
            ResponseMapper.parse(bodyString, ResponseType.HEARTBEAT)
        } else null

        // A missing body, or one that parse returns null for, ends start() quietly, without a
        // poller and without calling either listener.
        if (heartbeat == null) {
            return
        }

        // The polled URL and token come from the handshake reply, not from handshakeUrl. Closing
        // the session is the poller's shutdown action.
        val poller = PollingAgent(
            action = {
                val call = networkManager.submit(heartbeat.url, mapOf("token" to heartbeat.token))
                suspendCancellableCoroutine<Response> { cont ->
                    val cb = ResponseCallback(call, cont)
                    call.enqueue(cb)
                    cont.invokeOnCancellation(cb)
                }
            },
            isShuttingDown = { isShuttingDown() },
            onShutdownAction = { patientJoinData.session.close() },
            logger = logger
        )
        // It is stored before polling begins, so stop() can abort it even before the first
        // response.
        activeRequest = poller

        // The flow is cold, so nothing is polled until launchIn.
        poller.poll(heartbeat.initialDelay, patientJoinData.pollTimeout, patientJoinData.pollPeriod)
            .onEach { pollData ->
                val responseBody = ResponseParser.bodyOf(pollData)
                // A body that reports the session's end reaches the event listener.
                if (responseBody != null) {
                    logger.debug("Heartbeat response body: $responseBody")
                    // A null result from event drops the body.
                    ResponseMapper.event(responseBody)?.let { (state, info) -> eventListener?.invoke(state, info) }
                }
            }
            .flowOn(Dispatchers.IO)
            // The poller's own cancellation (stop(), a shutdown or the global timeout) is its end, no error.
            .catch { if (it !is CancellationException) errorListener?.invoke(it as? Exception ?: Exception(it)) }
            .launchIn(scope)
    }

    override fun stop() {
        logger.debug("HeartbeatTracker: stop() called")
        activeRequest?.abort()
        // Cancelling the scope also stops the collecting job that launchIn started.
        scope.coroutineContext.cancel()
    }

    override fun setEventListener(listener: ((ProviderState, String) -> Unit)?) {
        eventListener = listener
    }

    override fun setErrorListener(listener: ((Exception) -> Unit)?) {
        errorListener = listener
    }
}
