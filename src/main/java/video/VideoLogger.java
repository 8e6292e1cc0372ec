/*
 * Receives a video visit's log lines, each with one of four severity levels.
 */
package video;

/**
 * Where a video visit writes its log lines.
 */
public interface VideoLogger {
    enum Level { DEBUG, INFO, WARN, ERR }

    void log(Level level, String message);
}
