/*
 * Builds spoken text for a form input that acts as a text field or, when it has options or the
 * date-picker param, as a dropdown. setValue stores a prefix that getDescriptionText puts before
 * the helper-format, error or selection text. Both the description and the hint read the error
 * view's visibility at call time to choose their wording.
 */
package accessibility

import android.view.View
import app.util.StringResources
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFormField

class InputFieldAccessibility(view: TdFormField, field: FormField?) : FieldAccessibility<TdFormField>(view, field) {
    private var helperPrefix: String = ""

    private val helperTextDescription: String? get() = (accessibleView.helperText?.let { it.trim().takeIf { !it.isBlank() } }
            ?.let { StringResources.spokenFormat(it) }
            ?.let { formatString("Expected format %s.", it) })

    /**
     * Says "field" only for a plain input with no options and no date-picker param, and a missing
     * field also counts as plain. Otherwise it returns null.
     */
    override fun getStateText(): String? = field?.options.let { it.isNullOrEmpty()
            && field?.params?.contains("TDFieldOptionDatePicker") != true }
            .takeIf { it == true }
            ?.let { formatString("field") }

    fun setValue(value: String) {
        // Blank values clear the prefix, and others end with a period and a space, e.g. "Home"
        // becomes "Home. " and "Done." becomes "Done. ".
        helperPrefix = value.trim().takeIf { !it.isBlank() }?.let { if (it.endsWith(".")) "$it " else "$it. " } ?: ""
    }

    override fun getDescriptionText(): String? {
        val showInvalidEntry = accessibleView.getErrorView().visibility == View.VISIBLE

        var description = helperTextDescription ?: ""
        val hasOptions = field?.options?.let { !it.isNullOrEmpty() } ?: false
        val isDatePicker = field?.params?.contains("TDFieldOptionDatePicker") == true
        val isList = hasOptions || isDatePicker

        if (showInvalidEntry) {
            description += ". " + formatString("Invalid entry.")
        } else if (isList && !accessibleView.getText().isBlank()) {
            description = formatString("Dropdown.") + " " + formatString("%s selected.", accessibleView.getText())
        } else if (isList) {
            description = formatString("Dropdown.")
        }

        return helperPrefix + description
    }

    override fun getHintText(): String? {
        val hasOptions = field?.options?.let { !it.isNullOrEmpty() } ?: false
        val isDatePicker = field?.params?.contains("TDFieldOptionDatePicker") == true
        val isList = hasOptions || isDatePicker
        val showInvalidEntry = accessibleView.getErrorView().visibility == View.VISIBLE

        return if (showInvalidEntry && hasOptions) {
            formatString("Double tap to activate.")
        } else {
            formatString(if (!isList) "Swipe right for input." else if (accessibleView.getText().isBlank()) "Double tap to activate." else "Double tap to change selection.")
        }
    }
}
