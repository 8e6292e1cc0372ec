package app.palette

import app.ui.getPaletteInfo
import com.gardafen.members.sdk.data.FormField
import theme.Palette

/**
 * Get palette from formField
 */
fun FormField.getPalette(): Palette = PaletteManager.getPalette(getPaletteId() ?: "")

/**
 * GetPaletteInfo from formField via
 * [getPaletteInfo] extension function
 *
 * then get paletteId from the extracted paletteInfo if any
 */
fun FormField.getPaletteId(): String? = getPaletteInfo()?.optString("paletteId")

/**
 * check whether the input palette is EMPTY or not
 *      - check null safe first
 *      - if not null, check whether the properties list is empty or not
 */
fun Palette?.isEmpty(): Boolean {
    // A null palette counts as empty, as does a palette with no properties.
    return this == null || properties.isEmpty()
}

/**
 * check whether the input palette is not EMPTY or not
 */
fun Palette?.isNotEmpty(): Boolean {
    return !isEmpty()
}
