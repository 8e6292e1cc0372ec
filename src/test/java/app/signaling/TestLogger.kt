/*
 * Keeps every log line in memory, formatting with String.format only when arguments are passed, so
 * tests can inspect what was logged.
 */
package app.signaling

import logging.Logger
import logs.LogLevel

/** Keeps what is logged, formatted. */
class TestLogger(override val attributes: Map<String, String> = emptyMap()) : Logger {
    /**
     * Synchronized, because code on IO threads logs to it while tests read it.
     */
    val lines = java.util.Collections.synchronizedList(mutableListOf<String>())

    override fun log(level: LogLevel, message: String, vararg args: Any?) {
        lines += if (args.isEmpty()) message else String.format(message, *args)
    }

    /**
     * Attributes are ignored: with returns this same logger, so every child writes to one list.
     */
    override fun with(name: String, value: String): Logger = this
}
