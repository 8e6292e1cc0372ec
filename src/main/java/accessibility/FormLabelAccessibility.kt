/*
 * Makes a whole label row one accessible node: the outer view is marked important and the inner
 * label view is excluded, so the label's text reaches the reader through this delegate. The label
 * text serves as the qualifier, a fax prefix serves as the raw label, and the hint depends on
 * actions and links.
 */
package accessibility

import android.view.View
import app.ui.FieldLabels
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

class FormLabelAccessibility(view: View, field: FormField?, private val labelView: FormTextLabelTextView?) : FieldAccessibility<View>(view, field) {
    init {
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
        labelView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    override fun getStateText(): String? =
            if (field?.action != null || field?.clickActionListener != null) formatString("button") else null

    override fun getRawLabel(): String? =
            field?.let { if (it.params.contains("TDFieldOptionLabelFax")) formatString("Fax number") + "\n" else "" }

    /**
     * The field view's own text is used only when the accessibility label, the label view's text
     * and the name are all blank.
     */
    override fun getLabelQualifier(): String? = field?.let { listOf(FieldLabels.accessibilityLabel(it), labelView?.text?.toString(), it.name)
            .firstOrNull { !it.isNullOrBlank() }.takeIf { !it.isNullOrBlank() }
            ?: (it.view as? FormTextLabelTextView)?.text?.toString().takeIf { !it.isNullOrBlank() }
    }

    override fun getHintText(): String? {
        val action = field?.action
        val clickActionListener = field?.clickActionListener

        if (action != null || clickActionListener != null) {
            return formatString("Double tap to activate")
        }

        val field = field ?: return null
        val label = labelView
        val links = field.links

        // A single link whose text matches the label behaves like the label itself
        if (field.title != null && !links.isNullOrEmpty() && label != null && links.size == 1 && links[0].string.equals(label.text?.toString(), ignoreCase = true)) {
            return formatString("Double tap to activate")
        }

        // Two or more links always get the links-menu hint, even without a title. A titled field
        // also gets it when any link passes both the URL check and isActionableLink.
        if ((field.title != null && !links.isNullOrEmpty() && links.any { it.url != "http://bold" && FieldLabels.isActionableLink(field, it) }) || links?.size ?: 0 > 1) {
            return formatString("Double tap and hold for links menu")
        }

        return null
    }
}
