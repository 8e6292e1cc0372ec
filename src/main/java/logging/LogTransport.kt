package logging

import logs.LogEvent

/**
 * Destination for log events; ConsoleLogTransport writes them to logcat.
 */
public interface LogTransport {

    /**
     * Sends the event as input to the log transport.
     */
    public fun log(logEvent: LogEvent)
}
