/*
 * Draws a filled circle behind its icon and switches both to pressed colors while a finger is
 * down. Touch handling restores the colors set through the properties when the finger lifts, and
 * the click is delivered from the up event through callOnClick.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

internal class CircleButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Also drives the circle paint; until this is first assigned, the circle is drawn in the
     * paint's default color.
     */
    var buttonColor: Int = 0
        set(value) { paint.color = value; field = value }

    var buttonColorPressed = Color.LTGRAY

    var iconColor: Int = Color.WHITE
        set(value) { setColorFilter(value); field = value }

    var iconColorPressed = Color.LTGRAY

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        scaleType = ImageView.ScaleType.CENTER
    }

    override fun onDraw(canvas: Canvas) {
        // Centre and radius both come from the width, so the circle fills a square view and is
        // sized by width alone otherwise.
        val outerRadius = width / 2F
        canvas.drawCircle(outerRadius, outerRadius, outerRadius, paint)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // Without a click listener the touch is not consumed and no pressed colors appear.
        if (!hasOnClickListeners())
            return false

        // Up and cancel restore the normal colors; down and move use the pressed ones.
        if (event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent.ACTION_MOVE) {
            paint.color = buttonColor
            setColorFilter(iconColor)
        } else {
            paint.color = buttonColorPressed
            setColorFilter(iconColorPressed)
        }

        if (event.action == MotionEvent.ACTION_UP) {
            // Reapplied after the click, so that colors a listener assigns, such as a new icon
            // state, take effect at once.
            callOnClick()
            paint.color = buttonColor
            setColorFilter(iconColor)
        }

        return true
    }
}
