/*
 * Picks the decoration key: a string "decoration" value wins, and any other value falls back to
 * the field type.
 */
package ui

import com.gardafen.members.sdk.data.FormField

/**
 * The kind of decoration a decoration field draws: its "decoration" data entry, else its type.
 */
object DecorationKeys {
    @JvmStatic
    fun keyFor(field: FormField): String? = field.data["decoration"] as? String ?: field.type
}
