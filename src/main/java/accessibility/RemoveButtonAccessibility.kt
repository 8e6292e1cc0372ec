/*
 * Describes a remove button inside a form field container. It is announced as a button with the
 * given title, qualified by the container's title, with the container's current value as its
 * description and a fixed activate hint.
 */
package accessibility

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFormField
import widgets.ActionButton

class RemoveButtonAccessibility(
    removeButton: ActionButton,
    private val formTextFieldContainer: TdFormField,
    private val removeButtonTitle: String,
    field: FormField,
) : FieldAccessibility<ActionButton>(removeButton, field) {

    override fun getStateText() = formatString("button")

    override fun getRawLabel() = removeButtonTitle

    override fun getLabelQualifier() = formTextFieldContainer.title

    override fun getDescriptionText() = formatString("Value %s", formTextFieldContainer.getText())

    override fun getHintText() = formatString("Double tap to activate")
}
