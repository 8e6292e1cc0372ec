/*
 * Forwards info and error messages, with the object they concern, to TdLog unchanged.
 */
package app.ui

/**
 * The app's log (TdLog) for Kotlin callers that name their arguments.
 */
object AppLog {
    @JvmStatic
    fun logInfo(obj: Any, message: String?) = TdLog.logInfo(obj, message)

    @JvmStatic
    fun logError(obj: Any, message: String?) = TdLog.logError(obj, message)
}
