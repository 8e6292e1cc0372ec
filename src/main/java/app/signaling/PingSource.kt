package app.signaling

/**
 * Lets a caller wait for a provider as a Result, and stop waiting.
 */
interface PingSource {
    suspend fun waitForProvider(): Result<Unit>
    fun stop()
}
