/*
 * A LinearLayout row that mirrors a child's touch events as its own pressed look, and turns an
 * unconsumed release into a click on the row.
 */
package label

import android.content.Context
import android.view.MotionEvent
import android.widget.LinearLayout

/**
 * A row that holds a label and shows the label's touches as its own pressed state; a release taps the row.
 */
open class FormTextLabel(context: Context) : LinearLayout(context) {
    fun handleTouch(event: MotionEvent, consumed: Boolean) {
        // The row looks pressed only during down and move, so an up or a cancel clears it.
        isPressed = event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE
        // A release that the child already consumed does not click the row as well.
        if (event.action == MotionEvent.ACTION_UP && !consumed) {
            performClick()
        }
    }
}
