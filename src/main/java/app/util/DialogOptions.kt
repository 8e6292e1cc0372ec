package app.util

import app.typography.ShapeStyle
import app.ui.TdLog
import com.gardafen.members.sdk.data.FieldStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads [key] as [T]. Returns null when the key is missing or null, when the value is of another
 * type or when it cannot be read; unsupported types and read errors are reported.
 */
private inline fun <reified T : Any> JSONObject.safe(key: String): T? {
    // Missing keys and JSON nulls return here, before the try, so they are never logged.
    if (!has(key) || isNull(key)) return null
    return try {
        when (T::class) {
            Boolean::class -> getBoolean(key) as? T
            Double::class -> getDouble(key) as? T
            Int::class -> getInt(key) as? T
            Long::class -> getLong(key) as? T
            String::class -> getString(key) as? T
            JSONObject::class -> getJSONObject(key) as? T
            JSONArray::class -> getJSONArray(key) as? T
            else -> {
                TdLog.logError(this, "Unsupported JSON type [${T::class.simpleName}]")
                null
            }
        }
    } catch (e: Exception) {
        TdLog.logError(this, e.message)
        null
    }
}

/**
 * Null when data or the key is missing, unreadable as a Long, or zero or negative; only positive
 * durations pass.
 */
fun FieldStatus.parseAutoDismissDuration(): Long? {
    val json = data ?: return null
    val duration = json.safe<Long>("autoDismissDuration")
    return duration?.takeIf { it > 0 }
}

/**
 * A missing flag counts as false; a sticker-sheet background alone is enough to make the field
 * non-blocking.
 */
fun FieldStatus.isNonBlocking() =
    data?.safe<Boolean>("isNonBlocking") == true ||
            layout?.backgroundStyle == ShapeStyle.DIALOG_STICKERSHEET
