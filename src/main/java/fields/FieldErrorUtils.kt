/*
 * Validates a text field's current text, with one check per field option, each returning true when
 * the text passes. errorDetail adds the specific reason for a failure, and getErrorMessage uses
 * the field's own isValid and message. Limits are read fresh from the served data on each call
 * through maxLength and parse, so no state is kept between calls.
 */
package fields

import android.util.Patterns
import app.util.RegexValidator
import com.gardafen.members.sdk.views.TdFormField
import com.gardafen.members.sdk.views.form.text.field.container.ProgressContainer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The checks of a text field's value that its params turn on, and the detail of a failed one.
 * Limits come from the field's data: "max_length" (text area, character counter), "min_date" and
 * "max_date" (date range, MM/dd/yyyy).
 */
object FieldErrorUtils {
    private const val DATE_FORMAT = "MM/dd/yyyy"
    private const val TEXT_AREA_MAX = 1000

    @JvmStatic
    fun isValidYear(field: TdFormField): Boolean {
        // Non-numeric text fails here. Numeric text must also be exactly four characters and
        // between 1900 and the current year, so "1985" passes and "85" fails.
        val year = field.getText().trim().toIntOrNull() ?: return false
        return field.getText().trim().length == 4 && year in 1900..Calendar.getInstance().get(Calendar.YEAR)
    }

    /**
     * Non-numeric text gives null, which no range contains, so it fails; "07" passes as 7 and "13"
     * fails.
     */
    @JvmStatic
    fun isValidMonth(field: TdFormField): Boolean = field.getText().trim().toIntOrNull() in 1..12

    @JvmStatic
    fun isValidEmail(field: TdFormField): Boolean = Patterns.EMAIL_ADDRESS.matcher(field.getText().trim()).matches()

    /** Five digits, or five and four joined by a dash. */
    @JvmStatic
    fun isValidZipCode(field: TdFormField): Boolean = Regex("^\\d{5}(-\\d{4})?$").matches(field.getText().trim())

    /** A real MM/dd/yyyy date, not in the future. */
    @JvmStatic
    fun isValidDateOfBirth(field: TdFormField): Boolean {
        val date = parse(field.getText()) ?: return false
        // A date of today passes, since parsing gives its midnight, which is not after now.
        return !date.after(Date())
    }

    /** Ten digits, whatever separates them (a leading 1 aside). */
    @JvmStatic
    fun isValidPhoneNumber(field: TdFormField): Boolean {
        // Separators are dropped first, so "(555) 123-4567" gives ten digits and passes, and "1
        // 555 123 4567" gives eleven digits starting with 1 and passes too.
        val digits = field.getText().filter { it.isDigit() }
        return digits.length == 10 || (digits.length == 11 && digits.startsWith("1"))
    }

    @JvmStatic
    fun isValidTextArea(field: TdFormField): Boolean = field.getText().length <= maxLength(field, TEXT_AREA_MAX)

    /** Valid unless a check elsewhere is still running. */
    @JvmStatic
    fun isAsyncValid(field: TdFormField): Boolean = (field.getFormContainer() as? ProgressContainer)?.isLoading() != true

    @JvmStatic
    fun isValidDateRange(field: TdFormField): Boolean {
        val date = parse(field.getText()) ?: return false
        // A missing or unreadable bound is null and leaves that side open. Both bounds are
        // inclusive, so a date equal to min_date passes.
        val min = parse(field.field.data["min_date"] as? String)
        val max = parse(field.field.data["max_date"] as? String)
        return (min == null || !date.before(min)) && (max == null || !date.after(max))
    }

    /**
     * Without max_length the limit is Int.MAX_VALUE, so this check then always passes.
     */
    @JvmStatic
    fun isValidCharacterCount(field: TdFormField): Boolean = field.getText().length <= maxLength(field, Int.MAX_VALUE)

    /** What is wrong beyond "invalid": the regex message, or the limit passed; null when nothing more is known. */
    @JvmStatic
    fun errorDetail(field: TdFormField): String? {
        val params = field.field.params
        // Empty text gets no detail, even when a regex or a limit is set.
        if (field.getText().isEmpty()) return null
        if (params.contains("TDFieldOptionRegexValidation")) {
            val result = RegexValidator.validate(field.field, field.getText())
            if (!result.first) return result.second
        }
        // The counter check can only fail when max_length is set, so the 1000 default only shows
        // for a text area. With max_length 200 and 250 characters the detail is "at most 200
        // characters"; a 1200-character text area without max_length gives "at most 1000
        // characters".
        if ((params.contains("TDFieldOptionShowCharacterCounter") && !isValidCharacterCount(field)) ||
            (params.contains("TDFieldOptionTextArea") && !isValidTextArea(field))) {
            return "at most " + maxLength(field, TEXT_AREA_MAX) + " characters"
        }
        return null
    }

    /** The message of an invalid field, null while it is valid. */
    @JvmStatic
    fun getErrorMessage(field: TdFormField): String? = if (field.isValid()) null else field.getFieldErrorMessage()

    private fun maxLength(field: TdFormField, default: Int): Int =
        (field.field.data["max_length"] as? Number)?.toInt() ?: default

    private fun parse(text: String?): Date? {
        if (text.isNullOrBlank()) return null
        val format = SimpleDateFormat(DATE_FORMAT, Locale.US)
        format.isLenient = false
        return try {
            format.parse(text.trim())
        } catch (e: ParseException) {
            null
        }
    }
}
