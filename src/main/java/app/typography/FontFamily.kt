/*
 * Maps the font names used by screen definitions to typefaces: each entry carries its name and a
 * FontHelper weight, and toTypeface builds a new FontHelper for that weight on every call.
 * getEnumFromValue needs an exact, case-sensitive match and gives null otherwise.
 */
package app.typography

import android.graphics.Typeface
import com.gardafen.members.sdk.data.FontHelper
import com.gardafen.members.sdk.data.FormField

/**
 * The app's typefaces by the names that the screen definitions give them.
 */
enum class FontFamily(val value: String, private val weight: Int) {
    EFFRA_LIGHT("effra-light", FontHelper.LIGHT),
    EFFRA_REGULAR("effra-regular", FontHelper.REGULAR),
    EFFRA_MEDIUM("effra-medium", FontHelper.MEDIUM),
    EFFRA_BOLD("effra-bold", FontHelper.BOLD);

    fun toTypeface(): Typeface = FontHelper(weight, false, 0f).typeface

    companion object {
        @JvmStatic
        fun getEnumFromValue(value: String): FontFamily? = entries.firstOrNull { it.value == value }

        /** Whether the field's layout names a font of the family, so that its layout sets the text style. */
        @JvmStatic
        fun matches(field: FormField): Boolean = field.layout?.font != null
    }
}
