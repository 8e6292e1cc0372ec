/*
 * Declares the controls for a heartbeat: start, stop, and listeners for events and errors.
 */
package app.signaling

interface HeartbeatController {
    suspend fun start()
    fun stop()
    fun setEventListener(listener: ((ProviderState, String) -> Unit)?)
    fun setErrorListener(listener: ((Exception) -> Unit)?)
}
