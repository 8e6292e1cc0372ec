/*
 * A logging interface over comm.Logger that adds level methods with format arguments and
 * attributes for each logger. Every convenience method funnels into log, so an implementer
 * supplies only log, with and attributes.
 */
package logging

/**
 * The app's logger. Messages are format strings (String.format) when arguments are given;
 * attributes (tag, session, participant) travel with every event.
 */
interface Logger : comm.Logger {
    val attributes: Map<String, String>

    fun log(level: logs.LogLevel, message: String, vararg args: Any?)

    /**
     * A logger writing to the same place with one more attribute.
     */
    fun with(name: String, value: String): Logger

    /**
     * This overrides comm.Logger's single-argument debug and passes no format arguments.
     */
    override fun debug(message: String) = log(logs.LogLevel.DEBUG, message)
    fun debug(message: String, vararg args: Any?) = log(logs.LogLevel.DEBUG, message, *args)
    fun error(message: String, vararg args: Any?) = log(logs.LogLevel.ERROR, message, *args)
    fun warn(message: String, vararg args: Any?) = log(logs.LogLevel.WARN, message, *args)
    fun trace(message: String) = log(logs.LogLevel.TRACE, message)
}
