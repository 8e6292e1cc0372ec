/*
 * Checkbox description for family history rows that keeps all checkbox behaviour and only adds a
 * swipe instruction after the inherited hint.
 */
package accessibility.cells

import android.view.View
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FamilyHistoryFieldView

class CheckboxSwipeAccessibility(
    view: FamilyHistoryFieldView,
    field: FormField?,
    label: TextView,
    checkButton: View,
) : CheckboxAccessibility(
    view,
    field,
    label,
    checkButton,
) {
    override fun getHintText(): String? {
        val base = super.getHintText()
        val extra = formatString("Swipe right for details.")
        // Both parts are joined with a single space.
        return "$base $extra"
    }
}
