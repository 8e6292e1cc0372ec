package app.ui

import android.content.Context

/**
 * Sizes for views built in code.
 */
object ViewUtils {
    /** A dimension resource in whole pixels. */
    @JvmStatic
    fun dimenPx(context: Context, dimenRes: Int): Int = context.resources.getDimensionPixelSize(dimenRes)
}
