/*
 * Announces a checkbox field with the CheckBox role, "checkbox" as its state text and a selected
 * or not-selected description, all passed through formatString.
 */
package accessibility.cells

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.CheckboxFieldView
import kotlin.reflect.KClass

open class CheckboxAccessibility(
    view: CheckboxFieldView,
    field: FormField?,
    label: TextView,
    private val checkButton: View,
) : FieldAccessibilityDelegate<CheckboxFieldView>(
    view = view,
    field = field,
    label = label,
) {
    private val roleClass: KClass<*> = CheckBox::class

    override fun getDescriptionText(): String? {
        // State comes from checkButton.isSelected rather than a checked flag, so only the button's
        // selected flag changes what is spoken.
        val text = if (checkButton.isSelected) {
            "selected"
        } else {
            "not selected"
        }
        return formatString(text)
    }

    override fun getStateText(): String? = formatString("checkbox")

    override fun getRoleClass(): KClass<*> = roleClass
}
