package util

import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * The action that a tap on a field runs.
 */
object FieldActions {
    /** The field's own action, else one given in its data ("action"); null when it has none. */
    @JvmStatic
    fun resolveAction(field: FormField): FieldAction? =
        field.action ?: (field.data["action"] as? JSONObject)?.let { FieldAction(it) }
}
