package accessibility

import android.widget.TextView
import com.gardafen.members.sdk.views.rows.ExpandableRow
import form.ViewIds

/**
 * Accessibility delegate for a text view inside an [ExpandableRow].
 */
class TextViewAccessibilityDelegate(
    view: TextView,
    private val parentCellView: ExpandableRow
) :
    TextViewAccessibility(view, { !parentCellView.isExpanded }) {

    override fun getRawLabel(): String? {
            var label: String? = null
            // The view's own text is used only while the parent row is collapsed. The details
            // label uses its content description instead.
            if (!parentCellView.isExpanded) {
                label = if (view.id == ViewIds.DETAILS_LABEL) {
                    view.contentDescription?.toString()
                } else {
                    view.text?.toString()
                }
            }
            // Fall back to the default label when none was taken from the view
            if (label == null || label.length == 0) {
                label = super.getRawLabel()
            }
            // A whitespace-only label skips the fallback above, because only length is checked
            // there, and ends as null here.
            return if (label != null && !label.isBlank()) label else null
        }

    /**
     * Hint text depending on the parent row's state and on which text view this is.
     */
    override fun getHintText(): String? {
            val isExpanded = parentCellView.isExpanded
            var hint: String?
            if (!isExpanded) {
                hint = formatString("Double tap to expand.")
            } else if (view.id == ViewIds.DETAILS_LABEL) {
                hint = formatString("Swipe right for details.") + " " + formatString("Double tap to collapse.")
            } else if (view.tag == "collapsible_link") {
                hint = formatString("Double tap to activate.")
            } else {
                hint = formatString("Swipe right for next.") + " " + formatString("Double tap to collapse.")
            }

            // Falls back to the base hint; if that is blank too, the result is null.
            if (hint == null || hint.isBlank()) {
                hint = super.getHintText()
            }
            return if (hint == null || hint.isBlank()) null else hint
        }
}
