/*
 * Waits until a provider joins a session, in two phases. First, one handshake request sends the
 * patient token, and the JSON answer must hold a provider session. Second, a PollingAgent polls
 * that session's path with the session token until a non-error body arrives. Both phases turn the
 * enqueued HTTP call into a suspension through PingCallback. The agent is kept in pendingRequest,
 * and the poll flow is launched in a private scope, so stop() can abort the poll and cancel the
 * flow from outside waitForProvider.
 */
package app.signaling

import http.PingCallback
import http.SessionRole
import http.isErrorResponse
import http.providerSession
import http.responseJson
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.Logger
import network.NetworkManager
import okhttp3.Response
import polling.Poller
import polling.PollingAgent
import session.PatientJoinData
import kotlin.coroutines.resume

/**
 * Checks if provider joins to the meeting and constantly polling
 */
class ProviderTracker(
    private val networkManager: NetworkManager,
    private val handshakeUrl: String,
    private val patientJoinData: PatientJoinData,
    private val isShuttingDown: () -> Boolean,
    private val logger: Logger,
    dispatcher: CoroutineDispatcher,
) : PingSource {

    /**
     * Set once the handshake has succeeded and stays null until then; stop() reads it to abort
     * polling.
     */
    private var pendingRequest: Poller<Response>? = null
    /**
     * The poll flow is launched here, not in the caller's coroutine, so it is ended by stop() and
     * not by the caller's job; SupervisorJob keeps one failed child from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    override suspend fun waitForProvider(): Result<Unit> {
        logger.debug("ProviderTracker: waitForProvider() called")

        // The handshake runs on the IO dispatcher and suspends until its response arrives.
        val pingData =
            withContext(Dispatchers.IO) {
                val call =
                    networkManager.request(
                        url = handshakeUrl,
                        body = mapOf("token" to patientJoinData.token),
                    )
                suspendCancellableCoroutine<Response> { cont ->
                    // The callback also serves as the cancellation handler for the call
                    val callback = PingCallback(call, cont)
                    call.enqueue(callback)
                    cont.invokeOnCancellation(callback)
                }
            }

        // The parsed body can be null; it is logged only when present.
        val responseBody = pingData.responseJson()
        if (responseBody != null) {
            logger.debug("Provider waiting handshake response body: $responseBody")
        }
        // If the body is null or has no provider session, this fails at once with
        // IllegalArgumentException and no polling starts.
        val providerData = responseBody?.providerSession(SessionRole.PROVIDER)
            ?: return Result.failure(IllegalArgumentException())
        // Resumes with success at the first valid answer (the provider joined), which ends the
        // poll, or with failure from the flow's catch block or the shutdown callback.
        return suspendCancellableCoroutine { continuation ->
            val agent =
                PollingAgent(
                    action = {
                        val call =
                            networkManager.request(
                                url = providerData.path(),
                                body = mapOf("token" to providerData.token()),
                            )
                        suspendCancellableCoroutine<Response> { cont ->
                            val callback = PingCallback(call, cont)
                            call.enqueue(callback)
                            cont.invokeOnCancellation(callback)
                        }
                    },
                    isShuttingDown = { isShuttingDown() },
                    onShutdownAction = {
                        continuation.resume(Result.failure(Throwable()))
                        patientJoinData.session.close()
                    },
                    logger = logger,
                )
            // Stored before poll() is called, so stop() can abort the agent even while the first
            // poll request is still in flight.
            pendingRequest = agent

            // The isActive checks below keep the continuation from being resumed twice, for
            // example after onShutdownAction has already resumed it.
            providerData.let { sessionData ->
                agent
                    .poll(
                        sessionData.id(),
                        patientJoinData.pollTimeout,
                        patientJoinData.pollPeriod,
                    )
                    .map { status ->
                        val body = status.responseJson()
                        if (body != null) {
                            logger.debug("Provider waiting response body: $body")
                        }
                        // Null bodies pass through here so that the filter drops them. Error
                        // responses are dropped as well, so polling goes on until a valid answer.
                        body
                    }
                    .filter { body -> body != null && !body.isErrorResponse() }
                    .take(1)
                    .onEach { if (continuation.isActive) continuation.resume(Result.success(Unit)) }
                    .catch { if (continuation.isActive) continuation.resume(Result.failure(it)) }
                    .flowOn(Dispatchers.IO)
                    .launchIn(scope)
            }
        }
    }

    override fun stop() {
        logger.debug("ProviderTracker: stop() called")
        // Does nothing if no agent was stored, for example when the handshake failed.
        pendingRequest?.abort()
        // Once cancelled, the scope cannot run a new poll flow, so any later waitForProvider call
        // cannot use this tracker.
        scope.coroutineContext.cancel()
    }
}
