/*
 * Resolves each part's colour from a ColorSet. When the set has no usable entry for a part, it
 * falls back to ColorResolver's default colour for the context.
 */
package colors

import android.content.Context
import app.ui.ColorResolver

/**
 * The colours of a field's set, with the app's default colour for the parts that it leaves out.
 */
open class ColorScheme(private val colorSet: ColorSet, private val context: Context) : ColorManager {
    fun colorSet(): ColorSet = colorSet

    fun context(): Context = context

    override fun getColor(colorName: ColorName): Int =
        ColorManager.Lookup.findColor(colorSet, colorName, context) ?: ColorResolver.getDefaultColor(context)
}
