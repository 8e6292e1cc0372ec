/*
 * Paints a field view's background shape from its layout's style, and is meant to be called from
 * the view's own draw and size hooks. bindLayout stores the style, sets the fill's shadow and the
 * view's layer type, then recomputes the drawing rectangle. onSizeChanged must also run whenever
 * the view resizes, so that rect tracks the view's size. drawBefore paints the filled card under
 * the content, and drawAfter paints the dashed stroke over it.
 */
package styling

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.typography.ShapeStyle
import com.gardafen.members.sdk.data.LayoutInfo
import units.DensityUtils

/**
 * Draws a field view's background style (LayoutInfo.backgroundStyle): dialog cards with rounded
 * corners, a drop shadow below the card, and dashed borders or lines over the content.
 */
class FieldStyler(private val view: View) {
    /**
     * Stays null until bindLayout runs, and while it is null every draw does nothing.
     */
    private var style: ShapeStyle? = null
    private val rect = RectF()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.GRAY
        strokeWidth = DensityUtils.dpToPx(1f)
        pathEffect = DashPathEffect(floatArrayOf(DensityUtils.dpToPx(4f), DensityUtils.dpToPx(4f)), 0f)
    }

    /** With [animate] the view fades in with its new look. */
    fun bindLayout(layout: LayoutInfo, animate: Boolean) {
        style = layout.backgroundStyle
        if (style == ShapeStyle.DROP_SHADOW) {
            // The blur radius equals the bottom inset of 4 dp and the shadow is shifted down by
            // half of that, so it fits in the room kept free below the card.
            fill.setShadowLayer(bottomInset(), 0f, bottomInset() / 2, 0x40000000)
        } else {
            fill.clearShadowLayer()
        }
        // Returning to no layer when the style moves away from the shadow undoes the software
        // layer set earlier.
        view.setLayerType(if (usesSoftwareLayer()) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_NONE, null)
        if (animate) {
            view.alpha = 0f
            view.animate().alpha(1f).setDuration(200).start()
        }
        onSizeChanged()
    }

    fun cornerRadius(): Float = when (style) {
        ShapeStyle.DIALOG_STICKERSHEET, ShapeStyle.DIALOG_BASE_V1, ShapeStyle.DROP_SHADOW -> DensityUtils.dpToPx(16f)
        else -> 0f
    }

    /** The room below the card that its shadow takes. */
    fun bottomInset(): Float = if (style == ShapeStyle.DROP_SHADOW) DensityUtils.dpToPx(4f) else 0f

    /** Shadows of drawn shapes need a software layer on older systems. */
    fun usesSoftwareLayer(): Boolean = style == ShapeStyle.DROP_SHADOW

    fun onSizeChanged() {
        // The card leaves bottomInset free at the bottom; a 200 px tall view at density 2 gets a
        // 192 px card and 8 px of room for the shadow.
        rect.set(0f, 0f, view.width.toFloat(), view.height - bottomInset())
        view.invalidate()
    }

    fun drawBefore(canvas: Canvas) {
        when (style) {
            ShapeStyle.DIALOG_STICKERSHEET, ShapeStyle.DIALOG_BASE_V1, ShapeStyle.DROP_SHADOW ->
                canvas.drawRoundRect(rect, cornerRadius(), cornerRadius(), fill)
            else -> {}
        }
    }

    fun drawAfter(canvas: Canvas) {
        when (style) {
            ShapeStyle.DASHED_BORDER -> canvas.drawRect(rect, stroke)
            ShapeStyle.DASHED_LINE_HORIZONTAL -> canvas.drawLine(0f, rect.centerY(), rect.right, rect.centerY(), stroke)
            ShapeStyle.DASHED_LINE_VERTICAL -> canvas.drawLine(rect.centerX(), 0f, rect.centerX(), rect.bottom, stroke)
            else -> {}
        }
    }
}
