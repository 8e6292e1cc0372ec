package logging

/**
 * Internal component responsible for splitting a [String] message whose length
 * exceeds the cap for the Android console (logcat).
 */
public interface LogcatSplitter {

    public fun split(message: String): List<String>

    /**
     * ConsoleLogTransport calls split only when this returns true.
     */
    public fun shouldSplit(message: String): Boolean
}
