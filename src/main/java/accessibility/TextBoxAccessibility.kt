/*
 * Builds spoken text for the editable input inside a form container: the container supplies helper
 * text and error visibility, and the inner view supplies the entered text. The node's text is
 * cleared after the parent clears its flags, leaving the value to the description.
 */
package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.util.StringResources
import app.util.toSafeString
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormInputView
import com.gardafen.members.sdk.views.TdFormField

class TextBoxAccessibility(private val containerView: TdFormField, view: FormInputView, field: FormField?) : FieldAccessibility<FormInputView>(view, field) {

    private val helperTextDescription: String? get() = (containerView.helperText?.let { it.trim().takeIf { !it.isBlank() } }
            ?.let { StringResources.spokenFormat(it) }
            ?.let { formatString("Expected format %s.", it) })

    override fun getStateText(): String? =
            if (field?.params?.contains("TDFieldOptionSearch") == true) formatString("Autocomplete input box") else formatString("Input box")

    override fun clearNodeFlags(host: View, info: AccessibilityNodeInfoCompat) {
        super.clearNodeFlags(host, info)
        info.text = null
    }

    override fun getDescriptionText(): String? {
        val showInvalidEntry = containerView.getErrorView().visibility == View.VISIBLE

        var description: String = helperTextDescription ?: ""
        // A non-empty helper line gets ". " appended, so the next phrase reads as a new sentence.
        if (!description.isEmpty()) {
            description += ". "
        }

        // Checks run in order: error, then empty text, then password. So an empty password says
        // "Blank", and a filled password leaves out the helper text.
        return when {
            showInvalidEntry -> description + formatString("Invalid entry.")
            accessibleView.text.isNullOrEmpty() -> description + formatString("Blank")
            field?.params?.contains("TDFieldOptionPassword") == true -> {
                // Passwords only announce their length
                formatString("Text masked") + ". " + formatString("Value: %s characters", accessibleView.text.toSafeString().length)
            }
            else -> description + formatString("Value: %s", accessibleView.text.toSafeString())
        }
    }
}
