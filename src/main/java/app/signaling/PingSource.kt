package app.signaling

interface PingSource {
    /**
     * The outcome arrives as a Result; success carries no value.
     */
    suspend fun poll(): Result<Unit>
    fun stop()
}
