/*
 * Declares a sink that takes session data, either by suspending processing or by direct delivery.
 */
package app.callbacks

interface SessionSink {
    suspend fun process(data: Any)
    fun deliver(data: Any)
}
