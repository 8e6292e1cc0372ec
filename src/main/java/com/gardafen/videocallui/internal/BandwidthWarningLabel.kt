/*
 * Slides a warning label in from above its resting place and back out by animating translationY
 * between minus its height and zero. show() and hide() share the showing, hiding and shown flags
 * and a single current animator. When one is called while the other's slide is running, it cancels
 * that animator. From the cancelled animator's end callback it then starts its own slide from the
 * current position, with a duration scaled to the distance left. Each slide's end callback clears
 * its in-progress flag, and only an uncancelled slide sets shown or makes the view invisible.
 */
package com.gardafen.videocallui.internal

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import units.DensityUtils
import kotlin.math.roundToLong

internal class BandwidthWarningLabel(context: Context, attrs: AttributeSet?): AppCompatTextView(context, attrs) {
    private var shown = false
    private var showing = false
    private var hiding = false

    /**
     * The running slide, or null once it ends; a call in the opposite direction cancels it to
     * reverse part-way.
     */
    private var currentAnimator : ValueAnimator? = null

    private fun animateTranslation(
        fromY : Float,
        toY: Float,
        speedRatio : Float,
        onFinished : (wasCancelled : Boolean) -> Unit
    ) {
        var cancelled = false
        val animator = ValueAnimator.ofFloat(fromY, toY).apply {
            // the duration shrinks with the part of the distance still to travel
            duration = (ANIM_DURATION * speedRatio).roundToLong()
            interpolator = LinearInterpolator()
            addUpdateListener {
                val y = it.animatedValue as Float
                // The animated value is an offset within the slide: 0 maps to translationY
                // -height, fully above its place, and height maps to translationY 0, its resting
                // place.
                translationY = y - height
            }
            start()

            // The listener is attached after start() returns; cancel() fires onAnimationCancel
            // before onAnimationEnd, so cancelled is already set when onFinished reads it.
            addListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    currentAnimator = null
                    onFinished(cancelled)
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                }

                override fun onAnimationStart(animation: Animator) {

                }
            })
        }
        currentAnimator = animator
    }

    fun hide() {
        // Already hidden or already sliding out, so there is nothing to start.
        if (visibility == View.INVISIBLE || hiding)
            return
        hiding = true
        // Cleared at once so that show() may start again while this slide is still running.
        shown = false

        val h = height.toFloat()
        var fromY = h
        var ratio = 1F

        // Reversing a show part-way: with height 100 and translationY -40, fromY is 60 and ratio
        // is 0.6, so the slide back to 0 takes 150 ms instead of 250.
        if (showing) {
            fromY = (h + translationY)
            ratio = fromY / h
        }

        if (showing) {
            // The hide starts from this end callback rather than here, after the cancelled show
            // has run its own callback and cleared showing.
            currentAnimator?.apply {
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        animateHide(fromY, ratio)
                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationStart(animation: Animator) {}
                })
            }
            currentAnimator?.cancel()
        } else {
            animateHide(fromY, ratio)
        }
    }

    fun show() {
        // A completed show sets shown, so repeat calls do nothing until hide() clears it.
        if (showing || shown)
            return

        showing = true

        val h = height.toFloat()

        // Made visible before sliding, since a finished hide leaves the view invisible.
        visibility = View.VISIBLE

        var fromY = 0F
        var ratio = 1F

        // Reversing a hide part-way: with height 100 and translationY -30, fromY is 70 and ratio
        // is 0.3, so the slide down to 100 takes 75 ms.
        if (hiding) {
            fromY = h + translationY
            ratio = (h - fromY) / h
        }

        if (hiding) {
            currentAnimator?.apply {
                addListener(object: Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {}
                    override fun onAnimationEnd(animation: Animator) {
                        animateShow(fromY, h, ratio)
                    }

                    override fun onAnimationCancel(animation: Animator) {}
                    override fun onAnimationStart(animation: Animator) {}
                })
            }
            currentAnimator?.cancel()
        } else {
            animateShow(fromY, h, ratio)
        }
    }

    private fun animateHide(fromY : Float, ratio : Float) {
        animateTranslation(fromY, 0F, ratio) {
            // A hide cut short by show() leaves the view visible for the show that follows.
            wasCancelled -> hiding = false
            if (!wasCancelled)
                visibility = View.INVISIBLE
        }
    }

    private fun animateShow(fromY : Float, toY : Float, ratio : Float) {
        animateTranslation(fromY, toY, ratio) {
            // A show that runs to completion sets shown. A cancelled one leaves it unset, so the
            // label can be shown again.
            wasCancelled ->  showing = false
            if (!wasCancelled)
                shown = true
        }
    }

    init {

        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        val padding = DensityUtils.dpToPx(3)
        setPadding(padding, padding, padding, padding)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        setBackgroundColor(0xffffec5f.toInt())

        // Sample text appears only in the layout editor preview.
        if (isInEditMode) {
            text = "Warning: low bandwidth"
        }
    }

    companion object {
        private const val ANIM_DURATION = 250L
    }
}
