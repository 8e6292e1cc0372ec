/*
 * Describes a toggle switch cell by its checked state, with "switch" as its state text, while
 * reporting the Button class as its role.
 */
package accessibility.cells

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.SwitchCellView
import com.gardafen.members.sdk.views.ToggleSwitch
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class SwitchAccessibility(
    view: SwitchCellView,
    field: FormField?,
    label: TextView,
    private val switchView: ToggleSwitch,
) : FieldAccessibilityDelegate<SwitchCellView>(
    view,
    field,
    label,
) {

    /**
     * Button rather than a switch class is what dispatchInfoListeners writes into the node's class
     * name.
     */
    private val roleClass: KClass<*> = Button::class

    override fun getDescriptionText(): String? {
        // Reads switchView.isChecked, whereas the checkbox delegate reads isSelected instead.
        val stringRes = if (switchView.isChecked) "selected" else "not selected"
        return formatString(stringRes)
    }

    override fun getStateText(): String? = formatString("switch")

    override fun getRoleClass(): KClass<*> = roleClass
}
