/*
 * Works out a label's display settings from a form field once, at construction: text, colour,
 * style flags, alignment, line limit, layout and padding. Each flag is true when its option string
 * is in the field's params. A null field gives empty params, so every flag is false and the
 * alignment is left. Only textColor and isBold can change afterwards.
 */
package label

import android.content.Context
import android.graphics.Color
import app.typography.TextAlign
import app.ui.ColorResolver
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FieldPadding

/**
 * How a label shows its field, read from the field's params, colours and layout; a label with no field
 * gets plain black body text.
 */
class FieldStyle(context: Context, field: FormField?) {
    /**
     * This must stay above the flags, because property initialisers run top to bottom and has()
     * reads params.
     */
    private val params: List<String> = field?.params.orEmpty()

    val text: CharSequence? = field?.title
    /**
     * A missing or empty colour string falls back to black; only a non-empty one goes through
     * ColorResolver.
     */
    var textColor: Int = field?.textColor?.takeIf { it.isNotEmpty() }?.let { ColorResolver.parseColor(context, it) } ?: Color.BLACK
    var isBold = has("TDFieldOptionBold")
    val isHeadline = has("TDFieldOptionHeadline")
    /**
     * Either of two option names turns a flag on, here and in the flags below.
     */
    val isUppercase = has("TDFieldOptionCapitalizeCharacters") || has("TDFieldOptionUppercase")
    val isLinkable = has("TDFieldOptionIsLink") || has("TDFieldOptionLinkable")
    val isFullWidth = has("TDFieldOptionFullWidth")
    val isFixedWidth = has("TDFieldOptionFixedWidth")
    val isAlignedEnd = has("TDFieldOptionAlignRight") || has("TDFieldOptionAlignEnd")
    /**
     * Order matters: the centre option wins over right or end. Only when neither is set does the
     * field layout's alignment apply, and left is used when there is none.
     */
    val alignment: TextAlign = when {
        has("TDFieldOptionCenter") -> TextAlign.CENTER
        isAlignedEnd -> TextAlign.RIGHT
        else -> field?.layout?.textAlign ?: TextAlign.LEFT
    }
    /**
     * Only a Number stored under maxLines counts; a string or a missing value gives null.
     */
    val maxLines: Number? = field?.data?.get("maxLines") as? Number
    val layout: FieldLayout? = field?.layout
    val padding: FieldPadding? = field?.padding

    fun hasMaxLines(): Boolean = maxLines != null

    private fun has(param: String) = params.contains(param)
}
