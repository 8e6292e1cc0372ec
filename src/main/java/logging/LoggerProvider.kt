/*
 * Builds one logger factory for the app. Each logger it creates turns a call into a LogEvent that
 * carries its attributes, and hands it to a ConsoleLogTransport. That transport uses Splitter for
 * long messages and writes through Logcat. Calling with copies the attributes, so a parent logger
 * never changes.
 */
package logging

import android.util.Log
import logs.LogEvent
import logs.LogLevel

/**
 * Hands out the loggers of the comm and video stack: each writes its events to logcat through
 * a [ConsoleLogTransport].
 */
object LoggerProvider {
    /**
     * Created once together with the object, so every logger shares a single transport.
     */
    private val factory = Factory(ConsoleLogTransport(Splitter, Logcat))

    @JvmStatic
    fun getFactory(): Factory = factory

    class Factory(private val transport: LogTransport) {
        /**
         * A new logger starts with no attributes; with adds them.
         */
        fun create(): Logger = TransportLogger(transport, emptyMap())
    }

    private class TransportLogger(
        private val transport: LogTransport,
        override val attributes: Map<String, String>,
    ) : Logger {
        override fun log(level: LogLevel, message: String, vararg args: Any?) {
            // The message is formatted only when arguments are given, so a message that contains %
            // and has no arguments is logged unchanged.
            val text = if (args.isEmpty()) message else String.format(message, *args)
            transport.log(LogEvent(level, text, attributes))
        }

        /**
         * Builds a new map with the extra pair, replacing any value under the same name; the
         * original logger keeps its own map.
         */
        override fun with(name: String, value: String): Logger =
            TransportLogger(transport, attributes + (name to value))
    }

    /** Logcat drops what is past about 4000 characters of one entry. */
    private object Splitter : LogcatSplitter {
        /**
         * For example, a 9000-character message is split into chunks of 4000, 4000 and 1000.
         */
        private const val MAX = 4000

        override fun split(message: String): List<String> = message.chunked(MAX)

        /**
         * A message of exactly 4000 characters is not split.
         */
        override fun shouldSplit(message: String): Boolean = message.length > MAX
    }

    private object Logcat : ConsoleOutputChannel {
        override fun write(tag: String, level: LogLevel, message: String) {
            // The when covers every LogLevel, so a new level does not compile until it is mapped;
            // TRACE maps to VERBOSE.
            val priority = when (level) {
                LogLevel.TRACE -> Log.VERBOSE
                LogLevel.DEBUG -> Log.DEBUG
                LogLevel.INFO -> Log.INFO
                LogLevel.WARN -> Log.WARN
                LogLevel.ERROR -> Log.ERROR
            }
            Log.println(priority, tag, message)
        }
    }
}
