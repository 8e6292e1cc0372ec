/*
 * Copies font, size, alignment, letter spacing and line height from a layout onto a text label,
 * skipping each property the layout leaves null.
 */
package app.typography

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import com.gardafen.members.sdk.data.LayoutInfo
import com.gardafen.members.sdk.views.RetryButton
import kotlin.math.roundToInt
import units.DensityUtils

/**
 * Applies typography from a [LayoutInfo] to a text view, or to the label of a [RetryButton].
 */
object TextStyleApplier {
    fun applyTo(fieldView: View, layout: LayoutInfo) {
        val label = when (fieldView) {
            is TextView -> fieldView
            is RetryButton -> fieldView.label
            else -> return
        }
        layout.font?.let { label.typeface = it.toTypeface() }
        layout.fontSize?.toFloat()?.let { fontSize ->
            val fontSizeMax = layout.fontSizeMax
            if (fontSizeMax != null) {
                // A maximum below the base size is raised to it, so the lock scale is never under
                // 1.
                val max = if (fontSizeMax.toFloat() < fontSize) fontSize else fontSizeMax.toFloat()
                val metrics = label.context.resources.displayMetrics
                val lockScale = max / fontSize
                val scaled = metrics.scaledDensity / metrics.density
                // The system font scale is capped at the lock scale. With fontSize 16 and max 24
                // the lock is 1.5, so a system scale of 2.0 is cut to 1.5, giving 24 dp expressed
                // in pixels.
                label.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    fontSize * metrics.density * scaled.coerceAtMost(lockScale),
                )
            } else {
                // Without a maximum, SP units let the full system font scale apply.
                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
            }
        }
        layout.textAlign?.let { align ->
            when (align) {
                TextAlign.LEFT -> label.gravity = Gravity.LEFT
                TextAlign.CENTER -> label.gravity = Gravity.CENTER
                TextAlign.RIGHT -> label.gravity = Gravity.RIGHT
            }
        }
        layout.letterSpacing?.let { label.letterSpacing = it.toFloat() }
        layout.lineHeight?.let {
            TextViewCompat.setLineHeight(label, DensityUtils.dp(it.toFloat()).roundToInt())
        }
    }
}
