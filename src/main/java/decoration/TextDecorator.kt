/*
 * Connects a TextView to a FieldPainter. applyLayout sets the visibility, the text style and the
 * painter's layout. drawBackground refits the bounds on each draw, so size changes made after
 * applyLayout are picked up.
 */
package decoration

import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import app.typography.TextStyleApplier
import com.gardafen.members.sdk.data.FieldLayout

/**
 * Styles a text view from its field's layout and draws the layout's shape behind and over its text.
 */
class TextDecorator(private val view: TextView) : FieldPropertyHandler {
    private val painter = FieldPainter(view)

    override fun applyLayout(layout: FieldLayout, forceHide: Boolean) {
        // Style and shape are still applied when hidden, so showing the view later shows the
        // current layout.
        view.visibility = if (forceHide) View.GONE else View.VISIBLE
        TextStyleApplier.applyTo(view, layout)
        painter.bindLayout(layout)
    }

    fun drawBackground(canvas: Canvas) {
        painter.updateBounds()
        painter.drawBefore(canvas)
    }

    fun drawForeground(canvas: Canvas) = painter.drawAfter(canvas)
}
