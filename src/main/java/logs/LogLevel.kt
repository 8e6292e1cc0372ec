/*
 * The log severities, ordered from least to most severe.
 */
package logs

enum class LogLevel { TRACE, DEBUG, INFO, WARN, ERROR }
