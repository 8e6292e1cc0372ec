/*
 * Maps view parts to colour ints; get only calls getColor.
 */
package colors

import android.content.Context
import app.ui.ColorResolver

/**
 * Gives the colour of each part of a view.
 */
interface ColorManager {
    fun getColor(colorName: ColorName): Int

    fun get(colorName: ColorName): Int = getColor(colorName)

    /**
     * An empty colour string counts as none, so it never reaches ColorResolver.
     */
    object Lookup {
        /** The colour that the set names for the part, or null when it names none. */
        @JvmStatic
        fun findColor(colorSet: ColorSet, colorName: ColorName, context: Context): Int? =
            colorSet.colorOf(colorName)?.takeIf { it.isNotEmpty() }?.let { ColorResolver.resolveColor(context, it) }
    }
}
