/*
 * Draws a centred row of five dots whose brightness and size pulse in a wave, as a decoration-only
 * form field. The constructor sizes the view from the field's layout and picks a decoration type
 * from a key looked up for the field. It then starts an endless animator, sets the paint colour
 * and registers the view on the field. Each animator tick stores a phase and invalidates, and
 * onDraw turns that phase into each dot's alpha and radius. Attaching to or detaching from a
 * window, and visibility changes, start or cancel the animator.
 */
package com.gardafen.members.sdk.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import com.gardafen.members.sdk.data.FormField
import app.typography.FieldRenderer
import app.ui.ColorResolver
import ui.DecorationKeys
import app.ui.FieldView
import units.DensityUtils
import app.util.toPixelSize
import kotlin.math.PI
import kotlin.math.sin

@SuppressLint("ViewConstructor")
class AnimatedDotsView(context: Context, override val field: FormField) : View(context), FieldView {
    companion object {
        fun createAndAttach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = AnimatedDotsView(context, field)
            val attached = FieldRenderer.attach(context, root, index, view, field)

            // Binding runs whether or not the attach succeeded.
            FieldRenderer.bind(context, field)
            return attached
        }
    }

    enum class DecorationType(val key: String) {
        ANIMATED_DOTS("animatedDots")
    }

    val decorationType: DecorationType

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var dotSize = 0
    /**
     * Assigned only in startAnimation, which init calls; the window and visibility overrides read
     * it afterwards.
     */
    private lateinit var animator: Animator
    private var phase = 0f

    /**
     * With a 16 px dotSize this is 8 × 1.125 = 9 px between dots.
     */
    private val dotSpacing: Float get() = dotSize / 2f * 1.125f

    init {
        applyLayoutParams()
        val key = DecorationKeys.keyFor(field)
        // Falls back to ANIMATED_DOTS when no entry's key matches, so with a single entry the type
        // is always ANIMATED_DOTS.
        decorationType = DecorationType.values().firstOrNull { it.key == key }
            ?: DecorationType.ANIMATED_DOTS
        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> startAnimation()
                    ; else -> {
                    }
        }
        // A blank colour string falls back to white.
        paint.color = field.color.takeUnless { it.isBlank() }
            ?.let { ColorResolver.resolve(context, it) }
            ?: Color.WHITE
        field.view = this
    }

    override fun onAttached() {

    }

    private fun applyLayoutParams() {
        val w = field.layout?.width?.toPixelSize() ?: ViewGroup.LayoutParams.MATCH_PARENT
        // dotSize is also the view's height, so each dot is at most as tall as the view.
        dotSize = field.layout?.height?.toPixelSize() ?: DensityUtils.dpToPx(16)
        layoutParams = ViewGroup.LayoutParams(w, dotSize)
    }

    private fun drawDots(canvas: Canvas) {
        var radius: Float
        var x = dotSize / 2f
        var y = dotSize / 2f
        val dotCount = 5
        // Each dot counts only as its radius here: with dotSize 16 and spacing 9, 8 × 5 + 9 × 4 =
        // 76, and spaceWidth = width / 2 − 38 centres the row.
        val totalWidth = x*dotCount + dotSpacing * (dotCount - 1)
        val spaceWidth = (width/2) - totalWidth /2

        for (i in 0 until dotCount) {
            x = spaceWidth + i * (dotSize / 2f + dotSpacing) + dotSize /2f
            // Offsetting each dot by 2π/5 makes the peak of the 0..1 scale travel along the row;
            // alpha then spans 100..255 and the radius spans a quarter to a half of dotSize.
            val scale = (1 + sin(phase + i * 2 * Math.PI / dotCount)) / 2
            paint.alpha = (100 + 155 * scale).toInt()
            radius = ((1 + scale) * (dotSize / 2f) / 2f).toFloat()
            canvas.drawCircle(x, y, radius, paint)
        }
    }

    private fun startAnimation() {
        animator =
            ValueAnimator.ofFloat(3f * PI.toFloat(), PI.toFloat()).apply {
                duration = 1000L
                repeatMode = ValueAnimator.RESTART
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
                addUpdateListener {
                    phase = animatedValue as Float
                    invalidate()
                }
                start()
            }
    }

    override fun reset() {

    }

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any) {
    }

    override fun getBottomMargin(): Int = 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        when (decorationType) {
            DecorationType.ANIMATED_DOTS -> drawDots(canvas)
                ; else -> {
                }
        }
    }

    /** The animation runs only while the view is in a window, so a removed view is not kept alive by it. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (visibility == View.VISIBLE && !animator.isStarted) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        when (visibility) {
            // Only VISIBLE restarts the animation; any other visibility cancels it if it is
            // running.
            View.VISIBLE -> if (!animator.isStarted)
                animator.start()
            ; else -> if (animator.isRunning)
                animator.cancel()
        }
    }

}
