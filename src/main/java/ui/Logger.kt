/*
 * Tags each error with the runtime class of the source object, not with a fixed class.
 */
package ui

import app.ui.TdLog

/**
 * Logs the errors of a view under its class.
 */
object Logger {
    @JvmStatic
    fun logError(source: Any, message: String) {
        TdLog.logError(source.javaClass, message)
    }
}
