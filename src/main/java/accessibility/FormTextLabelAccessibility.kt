/*
 * Supplies the accessibility label, state, hint and long-click behaviour for a form text label
 * view, working from the optional form field's title, links, action and params. Construction
 * computes once whether a links menu applies and marks the view important for accessibility. The
 * label, hint and node-flag methods then read that flag together with the field.
 */
package accessibility

import android.view.View
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.ui.FieldLabels
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class FormTextLabelAccessibility(
    view: FormTextLabelTextView,
    field: FormField?,
    isActionable: () -> Boolean = { false },
) : FieldAccessibility<FormTextLabelTextView>(view, field, isActionable) {

    private val hasLinksMenu: Boolean = field?.run {
        (title != null && links.orEmpty().any { it.url != "http://bold" && FieldLabels.isLinkRelevant(this, it) }) ||
                links?.size ?: 0 > 1
    } ?: false

    init {
        view.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun getStateText(): String? {
        return field?.run {
            if (action != null || clickActionListener != null || isActionable()) {
                formatString("button")
            } else null
        }
    }

    override fun getRawLabel(): String? {
        // Label order: the explicit accessibilityLabel first, then the title unless params mark it
        // as HTML, Markdown or a link, then the view's text, then the field name.
        var finalLabel = field?.accessibilityLabel
        if (finalLabel == null) {
            // Titles carrying markup or links are not used as the label
            finalLabel = field?.let { field ->
                field.title?.takeIf {
                    listOf("TDFieldOptionHTML", "TDFieldOptionMarkdown", "TDFieldOptionIsLink").none { type ->
                        field.params?.contains(type) == true
                    }
                }
            }
            if (finalLabel == null) {
                finalLabel = view.text?.toString() ?: field?.name
            }
        }
        // If that result is blank, fall back to the text of the field's own view when that view is
        // a label text view. A blank final result is returned as null.
        if (finalLabel.isNullOrBlank()) {
            if (field?.view is FormTextLabelTextView) {
                finalLabel = (field?.view as FormTextLabelTextView).text.toString()
            }
        }
        return finalLabel?.takeIf { it.isNotBlank() }
    }

    override fun clearNodeFlags(host: View, info: AccessibilityNodeInfoCompat) {
        super.clearNodeFlags(host, info)
        // Applies only when links are enabled on the view and a field exists. Long press stays
        // available for the links menu; otherwise it is turned off and any pending long press is
        // cancelled.
        if (view.isLinkActionEnabled() && field != null) {
            if (hasLinksMenu) {
                host.isLongClickable = true
            } else {
                host.isLongClickable = false
                host.cancelLongPress()
            }
        }
    }

    override fun getHintText(): String? {
        // A field with a title and exactly one link whose string equals the field text, ignoring
        // case, counts the same as having an action or click listener.
        val hasLinkOrAction =
            field?.let { field ->
                field.action != null ||
                        field.clickActionListener != null ||
                        (field.title != null &&
                                field.links?.let { links ->
                                    links.size == 1 &&
                                            links[0].string.equals(field.text.toString(),
                                                ignoreCase = true)
                                } == true)
            } ?: false

        // Date-picker state is read from the field of a TdFormField found two levels up the view
        // tree. Any other ancestry gives false.
        val isDatePicker =
            ((view.parent?.parent as? TdFormField)?.field)?.let { field ->
                field.params?.contains("TDFieldOptionDatePicker") == true
            } ?: false

        // Checks run in this order, so a field with both an action and a links menu announces only
        // the activate hint.
        return when {
            hasLinkOrAction -> {
                formatString("Double tap to activate")
            }
            hasLinksMenu -> {
                formatString("Double tap and hold for links menu")
            }
            isDatePicker -> {
                formatString("Double tap to change %s dropdown selection",
                    getLabelText() ?: "")
            }
            else -> null
        }
    }
}
