package fields

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TdFormField
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputContainer
import screens.ScreenController

/**
 * Makes the input box of a TdFormField (a drop-down when its field has options, else a text box),
 * and the field of a box made from code.
 */
object FormContainerFactory {
    @JvmStatic
    fun createContainer(field: FormField, activity: ActivityBase, owner: TdFormField, controller: ScreenController?): FormContainer =
        if (field.options.isNotEmpty()) DropDownFormContainer(activity, field) else TextInputContainer(activity, field, owner)

    /** A text field holding [value], showing [placeholder] while it is empty. */
    @JvmStatic
    fun createField(value: String, placeholder: String): FormField = FormField().apply {
        type = "TdFormField"
        text = value
        this.placeholder = placeholder
    }
}
