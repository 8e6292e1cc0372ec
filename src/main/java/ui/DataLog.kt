/*
 * Writes one error line as "message: data", so a null message or null data prints as "null".
 */
package ui

import app.ui.TdLog
import org.json.JSONObject

/**
 * Logs what went wrong with a piece of server data, with the data itself.
 */
object DataLog {
    @JvmStatic
    fun logError(data: JSONObject?, message: String?) {
        TdLog.logError(DataLog::class.java, "$message: $data")
    }
}
