/*
 * Rounds a view's corners: an outline provider reports the view's current bounds with the given
 * radius, and clipping to that outline also trims what the view draws.
 */
package util

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Clips views to rounded shapes.
 */
object ViewClip {
    /** The view and its content are clipped to a rectangle with corners of the given radius in px. */
    @JvmStatic
    fun clipToRadius(view: View, radius: Float) {
        view.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        view.clipToOutline = true
    }
}
