/*
 * Makes an outline provider that rounds a view's corners, reading the view's size each time the
 * outline is requested.
 */
package views

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** An outline of the view's bounds with corners of the given radius (px). */
fun roundedCornerOutlineProvider(radius: Float): ViewOutlineProvider = object : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius)
    }
}
