package fields

import android.content.Context
import com.gardafen.members.sdk.data.FormField

/**
 * The texts shown around a field's input.
 */
object ErrorTextResolver {
    /** The helper line under the title: the field's "helper_text" data, null when it has none. */
    @JvmStatic
    fun resolveHelperText(field: FormField, context: Context): String? =
        (field.data["helper_text"] as? String)?.takeIf { it.isNotBlank() }
}
