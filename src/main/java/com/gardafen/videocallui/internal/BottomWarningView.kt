/*
 * Shows a message card, fades it in, and hides it again after a fixed time, allowing at most one
 * show per throttle window. show() fades the card in only when it is gone, records the time and
 * posts hide() as a delayed runnable. hide() removes that runnable, fades the card out and then
 * marks it gone.
 */
package com.gardafen.videocallui.internal

import form.LayoutIds
import form.ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

internal class BottomWarningView(ctx: Context, attrs: AttributeSet?) : MaterialCardView(ctx, attrs) {

    private val messageView : TextView
    private val hideRunnable = Runnable { hide() }

    // when the warning was last shown, used to throttle repeated shows
    private var lastShownTime : Long = 0

    fun hide() {
        if (visibility != View.VISIBLE)
            return

        removeCallbacks(hideRunnable)

        animate()
            .setDuration(ANIM_DURATION)
            .alpha(0F)
            .withEndAction { visibility = View.GONE }
            .start()
    }

    override fun onDetachedFromWindow() {
        // Marked gone so that, once reattached, the card is not left in a visible state that would
        // block show().
        visibility = View.GONE
        removeCallbacks(hideRunnable)
        super.onDetachedFromWindow()
    }

    fun show() {
        // Ignored while the card is visible or still fading out, and until 10000 ms after the last
        // show, so a card hidden early still blocks a new show until then.
        if (visibility != View.GONE
            || System.currentTimeMillis() <= lastShownTime + MIN_DELAY + MIN_DURATION)
            return

        lastShownTime = System.currentTimeMillis()

        // announce to TalkBack
        messageView.text?.apply {
            announceForAccessibility(this)
        }

        alpha = 0F
        animate()
            .setDuration(ANIM_DURATION)
            .alpha(1F)
            .withStartAction {
                visibility = View.VISIBLE
                // The auto-hide is scheduled only once the fade-in starts; hide() removes it if
                // hide() is called first.
                postDelayed(hideRunnable, MIN_DURATION)
            }
            .start()
    }

    fun setText(s : String?) {
        messageView.text = s
    }

    init {
        FrameLayout.inflate(context, LayoutIds.bottomWarning, this)

        if (!isInEditMode) {
            visibility = View.GONE
        }
        messageView = findViewById(ViewIds.warningText)
    }

    companion object {
        private const val ANIM_DURATION = 250L
        private const val MIN_DURATION = 5000L
        private const val MIN_DELAY = 5000L
    }
}
