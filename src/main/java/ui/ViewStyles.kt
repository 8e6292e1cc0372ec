/*
 * Builds a text colour list and a state-list background for pill-shaped segments, both keyed on
 * the selected and pressed states.
 */
package ui

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import units.DensityUtils

/**
 * The look of selectable segments: filled with the colour while selected, lit while pressed,
 * outlined otherwise; white text on the fill, the colour's text elsewhere.
 */
object ViewStyles {
    private val SELECTED = intArrayOf(android.R.attr.state_selected)
    private val PRESSED = intArrayOf(android.R.attr.state_pressed)

    @JvmStatic
    fun textColor(): ColorStateList = ColorStateList(arrayOf(SELECTED, intArrayOf()), intArrayOf(Color.WHITE, Color.rgb(33, 33, 59)))

    @JvmStatic
    fun background(color: Int, highlightColor: Int): Drawable = StateListDrawable().apply {
        addState(SELECTED, shape(color, color))
        addState(PRESSED, shape(highlightColor, color))
        addState(intArrayOf(), shape(Color.TRANSPARENT, color))
    }

    private fun shape(fill: Int, stroke: Int) = GradientDrawable().apply {
        // Every state shares 16 dp corners and a 1 dp outline in the main colour, so only the fill
        // changes between states.
        cornerRadius = DensityUtils.dpToPx(16).toFloat()
        setColor(fill)
        setStroke(DensityUtils.dpToPx(1), stroke)
    }
}
