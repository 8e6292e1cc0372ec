/*
 * Converts a field's dp padding to pixels with the screen density and sets it on the view,
 * rounding each side; for example, 12 dp at density 1.5 becomes 18 px.
 */
package util

import android.view.View
import com.gardafen.members.sdk.views.FieldPadding

/**
 * Gives views the padding that a field defines in dp.
 */
object ViewPaddingHelper {
    @JvmStatic
    fun apply(view: View, padding: FieldPadding) {
        val density = view.resources.displayMetrics.density
        view.setPadding(
            Math.round(padding.left * density), Math.round(padding.top * density),
            Math.round(padding.right * density), Math.round(padding.bottom * density)
        )
    }
}
