/*
 * Wraps a field's "colors" JSON as a map from names to strings; colorOf reads it by each part's
 * key.
 */
package colors

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import org.json.JSONObject

/**
 * The colours that a field names for its parts: its data "colors" {"border": "#RRGGBB", ...}.
 */
class ColorSet(private val colors: Map<String, String>) {
    fun colorOf(name: ColorName): String? = colors[name.key]

    companion object {
        @JvmStatic
        fun create(activity: MainActivity, field: FormField?): ColorSet {
            // No field, no data or a "colors" entry that is not a JSON object gives an empty set
            // rather than an error. Every key is kept, and optString turns a value that is not a
            // string into its text.
            val json = field?.data?.get("colors") as? JSONObject ?: return ColorSet(emptyMap())
            return ColorSet(json.keys().asSequence().associateWith { json.optString(it) })
        }
    }
}
