/*
 * Describes a yes/no field to accessibility services as a button, speaking its label with optional
 * field text and an extra line, and offering the inherited hint only while showSummary is true.
 */
package accessibility.cells

import android.annotation.SuppressLint
import android.widget.Button
import android.widget.TextView
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.YesNoFieldView
import kotlin.reflect.KClass

@SuppressLint("UseSwitchCompatOrMaterialCode")
class ButtonAccessibility(
    view: YesNoFieldView,
    private val field: FormField?,
    label: TextView,
    private var showSummary: Boolean,
) : FieldAccessibilityDelegate<YesNoFieldView>(
    view = view,
    field = field,
    label = label,
) {
    private var extraText: String? = null

    private val roleClass: KClass<*> = Button::class

    override fun getRawLabel(): String? {
        val text =
            field?.let { formField ->
                val fieldText = formField.text
                val label = formField.accessibilityLabel
                // Field text is added only when the field has a non-blank accessibilityLabel;
                // otherwise, or with no field, it is empty, so label "Smoker" with text "Yes"
                // gives "Smoker Yes\n".
                fieldText.takeIf { label != null && !label.isBlank() }
            } ?: ""
        return "${super.getRawLabel()} $text\n${extraText ?: ""}"
    }

    override fun getRoleClass(): KClass<*> = roleClass

    override fun getHintText(): String? =
        if (showSummary) {
            super.getHintText()
        } else {
            null
        }

    fun setExtraText(text: String?) {
        extraText = text
    }

    fun setShowSummary(show: Boolean) {
        showSummary = show
    }
}
