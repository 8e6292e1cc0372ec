/*
 * Applies typography and colours to a TextView; applyTextStyle and tintCompoundDrawables are a
 * looser entry and an alias that land in applyStyle and tintDrawables.
 */
package app.util

import android.content.res.ColorStateList
import android.util.TypedValue
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.typography.TextTypography
import units.DensityUtils

/**
 * Puts a text style (font, size in sp, line height in dp) and colours on text views.
 */
object StyleApplier {
    @JvmStatic
    fun applyStyle(view: TextView, style: TextTypography) {
        view.typeface = style.font.toTypeface()
        // Sp units, so the size follows the user's font-scale setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSize)
        // The line height is converted from dp to pixels; a style without one keeps the view's
        // current line height.
        style.lineHeight?.let { TextViewCompat.setLineHeight(view, DensityUtils.dpToPx(it)) }
    }

    /** The same as [applyStyle]; a style that is no [TextTypography] leaves the view as it is. */
    @JvmStatic
    fun applyTextStyle(view: TextView, style: Any) {
        if (style is TextTypography) applyStyle(view, style)
    }

    @JvmStatic
    fun applyTextColor(view: TextView, color: Int) {
        view.setTextColor(color)
    }

    /** Tints the view's compound drawables (its icons beside the text). */
    @JvmStatic
    fun tintDrawables(view: TextView, color: Int) {
        // One colour for every drawable state, such as pressed or disabled.
        TextViewCompat.setCompoundDrawableTintList(view, ColorStateList.valueOf(color))
    }

    @JvmStatic
    fun tintCompoundDrawables(view: TextView, color: Int) = tintDrawables(view, color)
}
