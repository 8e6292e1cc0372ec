package logs

/**
 * One log entry as handed to a log transport.
 */
data class LogEvent(
    val level: LogLevel,
    val message: Any?,
    val attributes: Map<String, String> = emptyMap(),
)
