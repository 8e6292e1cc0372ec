/*
 * Checks a field value against the pattern stored in the field's data and returns a pass flag and
 * a message.
 */
package app.util

import android.util.Pair
import com.gardafen.members.sdk.data.FormField
import java.util.regex.PatternSyntaxException

/**
 * Checks a value against the pattern in the field's data ("regex"); the message of a mismatch is
 * the data's "regex_error", else a default.
 */
object RegexValidator {
    /** (true, null) when the value matches or the field has no pattern; else (false, message). */
    @JvmStatic
    fun validate(field: FormField, value: String?): Pair<Boolean, String?> {
        val pattern = field.data["regex"] as? String
        if (pattern.isNullOrEmpty()) return Pair(true, null)
        val matches = try {
            // matches needs the whole value to fit: pattern "\d+" passes "12" but fails "12a", and
            // a null value is tested as empty.
            Regex(pattern).matches(value ?: "")
        } catch (e: PatternSyntaxException) {
            // A pattern that does not compile counts as a mismatch, so the message is shown.
            false
        }
        val message = (field.data["regex_error"] as? String) ?: StringResources.localize("Please check the format")
        return if (matches) Pair(true, null) else Pair(false, message)
    }

    @JvmStatic
    fun validateRegex(field: FormField, value: String?): Pair<Boolean, String?> = validate(field, value)
}
