package logging

import logs.LogLevel

/**
 * Component used for writing the output of the logging system.
 */
public interface ConsoleOutputChannel {

    /**
     * Writes the [message] to the console (logcat) with the given [tag] at the given [level]
     */
    public fun write(
        tag: String,
        level: LogLevel,
        message: String
    )
}
