/*
 * Builds spoken label and hint text for a menu button tied to a form field. The hint wording
 * depends on whether the left bar view is visible, and the label view's content description is
 * placed inside the hint.
 */
package accessibility

import android.view.View
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.MenuButtonView
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class FormTextFieldBarAccessibility(
    view: MenuButtonView,
    field: FormField,
    private val label: FormTextLabelTextView?,
    private val leftBar: View,
) : FieldAccessibility<MenuButtonView>(view, field) {

    override fun getHintText(): String? {
        return if (leftBar.visibility == View.VISIBLE) {
            "${formatString("Selected.")} ${getLabelDescription()} ${formatString("Double tap to return.")}"
        } else {
            "${getLabelDescription()} ${formatString("Double tap to activate.")}"
        }
    }

    /**
     * Gives an empty string when there is no label or no content description, so the hint text is
     * still built.
     */
    private fun getLabelDescription() = label?.contentDescription?.toString() ?: ""

    override fun getLabelText(): String? {
        return formatString("%s button.", field?.title ?: "")
    }
}
