/*
 * Chooses the input container for a served field, and builds plain text fields from code. The when
 * branches are tried in order: a date picker option wins over served options, and options win over
 * suggestions. The suggestion lookup only runs when a controller is given. Whichever branch builds
 * the container, the apply step sets its bypass from TDFieldOptionIsOptional.
 */
package fields

import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.AutocompleteFieldView
import com.gardafen.members.sdk.views.DatePickerField
import com.gardafen.members.sdk.views.TdFormField
import com.gardafen.members.sdk.views.form.text.field.container.DropDownFormContainer
import com.gardafen.members.sdk.views.form.text.field.container.FormContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputContainer
import org.json.JSONArray
import org.json.JSONObject
import screens.ScreenController

/**
 * Makes the input box of a TdFormField (a date box for TDFieldOptionDatePicker, a drop-down when its
 * field has options, a text box with suggestions when its screen's "screen_data" lists some for it,
 * else a text box), and the field of a box made from code. An optional field's box
 * (TDFieldOptionIsOptional) lets the field be left empty.
 */
object FormContainerFactory {
    @JvmStatic
    fun createContainer(field: FormField, activity: ActivityBase, owner: TdFormField, controller: ScreenController?): FormContainer =
        when {
            field.params.contains("TDFieldOptionDatePicker") -> DatePickerField(activity, field)
            field.options.isNotEmpty() -> DropDownFormContainer(activity, field)
            // Any missing step makes hasSuggestions false, so the plain text box is built: no
            // screen, no "screen_data" array, or a first entry that is not an object.
            controller != null && hasSuggestions(field, controller) ->
                TextInputContainer(activity, field, owner, AutocompleteFieldView(activity, controller, field, owner))
            else -> TextInputContainer(activity, field, owner)
        }.apply { setBypassIsValid(field.params.contains("TDFieldOptionIsOptional")) }

    /** The options that AutocompleteFieldView reads: the field's name in the first entry of the screen's "screen_data". */
    private fun hasSuggestions(field: FormField, controller: ScreenController): Boolean =
        ((controller.formScreen?.data?.get("screen_data") as? JSONArray)?.opt(0) as? JSONObject)?.has(field.name) == true

    /** A text field holding [value], showing [placeholder] while it is empty. */
    @JvmStatic
    fun createField(value: String, placeholder: String): FormField = FormField().apply {
        // Only type, text and placeholder are set; params and options keep whatever FormField's
        // default constructor gives.
        type = "TdFormField"
        text = value
        this.placeholder = placeholder
    }
}
