/*
 * Turns a layout's backgroundStyle into canvas drawing. bindLayout scales the dash, corner radius
 * and shadow to the screen density and stores the style, and updateBounds fits the shape to the
 * view. drawBefore fills only the two dialog styles and DROP_SHADOW, and drawAfter strokes only
 * the three dashed styles. Every other style draws nothing.
 */
package decoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import app.typography.ShapeStyle
import com.gardafen.members.sdk.data.LayoutInfo

/**
 * Draws the shape of a field's layout (its backgroundStyle) on a view: filled shapes beneath the view's
 * content, borders and lines over it.
 */
class FieldPainter(private val view: View) : LayoutBindable {
    var style: ShapeStyle? = null
        private set
    private val bounds = RectF()
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var radius = 0f

    override fun bindLayout(layout: LayoutInfo, isCompact: Boolean) {
        val density = view.resources.displayMetrics.density
        // At density 2, dashes and gaps are 6 px each when compact and 12 px otherwise.
        val dash = (if (isCompact) 3f else 6f) * density
        style = layout.backgroundStyle
        // At density 2, the corner radius is 8 px when compact and 16 px otherwise.
        radius = (if (isCompact) 4f else 8f) * density
        fill.color = FILL
        // Only DROP_SHADOW gets a blur of 4 dp, offset 2 dp down; a 0 radius removes the shadow
        // left by an earlier style.
        fill.setShadowLayer(if (style == ShapeStyle.DROP_SHADOW) 4f * density else 0f, 0f, 2f * density, SHADOW)
        stroke.color = LINE
        stroke.strokeWidth = density
        stroke.pathEffect = DashPathEffect(floatArrayOf(dash, dash), 0f)
        // Bounds depend on the stroke width just set, and invalidate makes the view redraw with
        // the new style.
        updateBounds()
        view.invalidate()
    }

    /** The shape fills the view, inset by half a line so borders stay inside. */
    fun updateBounds() {
        val inset = stroke.strokeWidth / 2
        // For example, width 100 at density 2 gives an inset of 1, so the shape spans 1 to 99.
        bounds.set(inset, inset, view.width - inset, view.height - inset)
    }

    fun drawBefore(canvas: Canvas) {
        when (style) {
            ShapeStyle.DIALOG_STICKERSHEET, ShapeStyle.DIALOG_BASE_V1, ShapeStyle.DROP_SHADOW ->
                canvas.drawRoundRect(bounds, radius, radius, fill)
            else -> {}
        }
    }

    fun drawAfter(canvas: Canvas) {
        when (style) {
            ShapeStyle.DASHED_BORDER -> canvas.drawRoundRect(bounds, radius, radius, stroke)
            // The vertical line runs through the horizontal centre, and the horizontal line below
            // runs through the vertical centre.
            ShapeStyle.DASHED_LINE_VERTICAL -> canvas.drawLine(bounds.centerX(), bounds.top, bounds.centerX(), bounds.bottom, stroke)
            ShapeStyle.DASHED_LINE_HORIZONTAL -> canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), stroke)
            else -> {}
        }
    }

    private companion object {
        const val FILL = Color.WHITE
        const val LINE = Color.GRAY
        const val SHADOW = 0x40000000
    }
}
