/*
 * Draws an on/off switch on a canvas as a rounded track, a border, a check mark and a round thumb
 * that slides between two end points. The checked state lives in an observable property that
 * announces each change for accessibility and notifies the OnCheckedChangeListener. One
 * ValueAnimator drives a 0..1 fraction through applyFraction, which moves the thumb and blends the
 * colours. Taps reach toggle through performClick. Drags set the fraction directly and settle to
 * the nearer side on release. Thumb height and the check path depend on the measured size, so they
 * are set in onSizeChanged.
 */
package com.gardafen.members.sdk.views

import accessibility.SwitchAccessibility
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.GardafenSdk
import units.dpToPx
import units.dpToPxFloat
import form.Styleables
import kotlin.properties.Delegates
import app.util.StringResources

class ToggleSwitch(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {

    /**
     * Preferred size in pixels. onMeasure falls back to it or caps at it, and the track, border
     * and thumb end points are laid out from it rather than from the measured width.
     */
    private val viewWidth = dpToPx(60)
    private val viewHeight = dpToPx(32)
    private val borderWidth = dpToPxFloat(1f)
    private val cornerRadius = dpToPxFloat(16f)

    private val checkedTrackColor = -0xb96bb5
    private val uncheckedTrackColor = -0x1
    private val checkedDisabledTrackColor = 0x6646944B
    private val uncheckedDisabledTrackColor = -0x1a1718

    private val borderColor = -0x6e6c6d
    private val disabledBorderColor = -0x4e4c4d
    private val focusedBorderColor = -0xff9f04

    private val checkedThumbColor = -0x1
    private val uncheckedThumbColor = -0x4e4c4d

    private val trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRect: RectF = RectF()

    private val borderPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderRect: RectF = RectF()

    private val thumbPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbMargin = dpToPx(4)
    private val thumbRadius = dpToPxFloat(12f)
    /**
     * Current thumb centre, set by updatePositions and by every applyFraction step.
     */
    private var thumbX = 0f
    private var thumbY = 0f

    private val checkSize = dpToPx(16)
    private val checkColor = -0xd39cd1

    private val disabledCheckColor = 0x662C632F

    private val checkPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val checkPath: Path = Path()

    /**
     * End points of thumb travel, mapped to 0 and 1 by positionToFraction. At one pixel per dp
     * they are 1+4+12=17 and 60-1-4-12=43.
     */
    private var uncheckedThumbX = 0f
    private var checkedThumbX = 0f

    /**
     * Set on ACTION_DOWN when the touch falls within the thumb horizontally; a drag can only begin
     * from such a touch.
     */
    private var touchingThumb = false
    private var dragging = false

    private var onCheckedChangeListener: OnCheckedChangeListener? = null

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(toggle: ToggleSwitch, isChecked: Boolean)
    }

    /**
     * The callback runs after the new value is stored, so isChecked already reports the new state
     * in the announcement. It fires on every assignment, but setChecked only assigns when the
     * value actually differs.
     */
    private val checkedState = Delegates.observable(false) { _, _, new ->
        announceForAccessibility(if (isChecked) StringResources.resolve("selected") else StringResources.resolve("not selected"))

        onCheckedChangeListener?.onCheckedChanged(this, new)
    }

    private var _isChecked: Boolean by checkedState

    /**
     * One shared animator; its float values are set to the direction of each change before
     * runThumbAnimation starts it.
     */
    private var animator = ValueAnimator()

    private var argbEvaluator = ArgbEvaluator()

    private var animatorUpdateListener = ValueAnimator.AnimatorUpdateListener {
        val animationFraction = it.animatedValue as Float
        applyFraction(animationFraction)
        invalidate()
    }

    private fun updateStateDescription(stateDescription: String) {
        // tag and contentDescription change only when GardafenSdk.isAnalyticsReady is true.
        if (GardafenSdk.isAnalyticsReady) {
            tag = stateDescription
            contentDescription = stateDescription
        }
    }

    /**
     * Runs during construction, before any listener can be registered, so the checked-change
     * listener is not called for the XML value. Assigning isEnabled and isChecked goes through the
     * overridden setters.
     */
    private fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val theme = context.theme
        val styles = theme.obtainStyledAttributes(
            attrs,
            Styleables.ToggleSwitch,
            defStyleAttr,
            0
        )
        try {
            isEnabled = styles.getBoolean(Styleables.ToggleSwitch_enabled, true)
            isChecked = styles.getBoolean(Styleables.ToggleSwitch_checked, false)
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            styles.recycle()
        }
    }

    private fun initRects() {
        trackRect.set(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // The border is inset by its stroke width, so the stroke stays inside the track's bounds.
        borderRect.set(
            borderWidth,
            borderWidth,
            viewWidth - borderWidth,
            viewHeight - borderWidth
        )
    }

    /**
     * Focus overrides every other state, and a checked, disabled switch gets a fully transparent
     * border.
     */
    private fun getBorderColor(): Int {
        return if (isFocused) focusedBorderColor
        else if (isChecked && !isEnabled) 0x00000000
        else if (isEnabled) borderColor
        else disabledBorderColor
    }

    private fun getCheckColor(): Int {
        return if (isEnabled) checkColor else disabledCheckColor
    }

    private fun getThumbColor(): Int {
        return if (isChecked) checkedThumbColor else uncheckedThumbColor
    }

    private fun getTrackColor(): Int {
        return if (isChecked && isEnabled) checkedTrackColor
        else if (isChecked && !isEnabled) checkedDisabledTrackColor
        else if (isEnabled) uncheckedTrackColor
        else uncheckedDisabledTrackColor
    }

    /**
     * With a 16 px check size, shortX and shortY are about 5.33 and longX about 10.67. From (8 dp,
     * mid-height) the stroke goes 5.33 down-right, then 10.67 up-right, so the right arm rises
     * twice as far as the left one falls.
     */
    private fun updateCheckPath() {
        val size = checkSize
        val offsetX = dpToPxFloat(8f)
        val offsetY = measuredHeight / 2f

        val halfWidth = size / 3f
        val halfHeight = halfWidth

        val shortX = halfWidth
        val shortY = halfHeight

        val longX = size - shortX
        val longY = -longX

        checkPath.reset()
        checkPath.moveTo(offsetX, offsetY)
        checkPath.rLineTo(shortX, shortY)
        checkPath.rLineTo(longX, longY)
    }

    private fun updatePaints() {
        trackPaint.color = getTrackColor()
        trackPaint.style = Paint.Style.FILL

        borderPaint.color = getBorderColor()
        // A checked switch hides its border through alpha 0; an unchecked one draws it fully
        // opaque.
        borderPaint.alpha = if (isChecked) 0x00 else fractionToAlpha(1f)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth

        thumbPaint.color = getThumbColor()
        thumbPaint.style = Paint.Style.FILL

        checkPaint.color = getCheckColor()
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = dpToPxFloat(2f)
    }

    /**
     * Needs the measured height, which is why onSizeChanged calls it; before that call thumbY
     * stays 0.
     */
    private fun updatePositions() {
        checkedThumbX = viewWidth - borderWidth - thumbMargin - thumbRadius
        uncheckedThumbX = borderWidth + thumbMargin + thumbRadius

        thumbX = if (isChecked) checkedThumbX else uncheckedThumbX
        thumbY = (measuredHeight / 2).toFloat()
    }

    /**
     * A change that arrives mid-animation restarts the animator from the start value that was just
     * set.
     */
    private fun runThumbAnimation() {
        if (animator.isRunning) {
            animator.cancel()
        }
        animator.start()
    }

    /**
     * Fraction 0 is always the unchecked end and 1 the checked end, whatever the current state.
     * With ends 17 and 43, a fraction of 0.5 puts the thumb at 30. Track colours come from the
     * enabled or the disabled pair.
     */
    private fun applyFraction(fraction: Float) {
        thumbX = uncheckedThumbX + (checkedThumbX - uncheckedThumbX) * fraction

        trackPaint.color = argbEvaluator.evaluate(
            fraction,
            if (isEnabled) uncheckedTrackColor else uncheckedDisabledTrackColor,
            if (isEnabled) checkedTrackColor else checkedDisabledTrackColor
        ) as Int

        thumbPaint.color = argbEvaluator.evaluate(
            fraction,
            uncheckedThumbColor,
            checkedThumbColor
        ) as Int

        borderPaint.color = getBorderColor()

        // A disabled check keeps its own faded alpha at most.
        checkPaint.alpha = fractionToAlpha(fraction) * Color.alpha(getCheckColor()) / 255

        // The border fades as the thumb nears the checked end, except while the view is focused,
        // when it stays opaque.
        borderPaint.alpha = fractionToAlpha(if (isFocused) 1f else 1f - fraction)
    }

    /**
     * Called on focus change. It sets only the border colour and alpha and leaves the track and
     * thumb as they are.
     */
    private fun setHighlighted(highlighted: Boolean) {
        borderPaint.alpha = if (isChecked) 0x00 else fractionToAlpha(1f)
        borderPaint.color = if (highlighted) focusedBorderColor else borderColor
    }

    /**
     * Draw order matters. The thumb is painted last, so at the unchecked end it covers the check
     * mark: the thumb spans 5 to 29 px and the check 8 to 24 px.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint)

        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)

        canvas.drawPath(checkPath, checkPaint)

        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)

        setHighlighted(focused)
    }

    /**
     * UNSPECIFIED takes the preferred size, EXACTLY takes the given size, and AT_MOST takes the
     * smaller of the two. For example, AT_MOST 40 px against a preferred 60 px gives 40.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val parsedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val parsedHeight = MeasureSpec.getSize(heightMeasureSpec)
        val width: Int
        val height: Int
        when (MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> {
                width = viewWidth
            }
            MeasureSpec.EXACTLY -> {
                width = parsedWidth
            }
            else -> {
                width = parsedWidth.coerceAtMost(viewWidth)
            }
        }

        when (MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.UNSPECIFIED -> {
                height = viewHeight
            }
            MeasureSpec.EXACTLY -> {
                height = parsedHeight
            }
            else -> {
                height = parsedHeight.coerceAtMost(viewHeight)
            }
        }

        setMeasuredDimension(width, height)
    }

    /**
     * The thumb positions and the check path depend on the new height, so both are rebuilt on
     * every size change.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        updatePositions()
        updateCheckPath()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isEnabled) {
            var x = event.x
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Only the x range is tested; y is ignored.
                    touchingThumb = x in thumbX - thumbRadius..thumbX + thumbRadius
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // A release after a drag settles by position: at or past half of the travel
                    // the switch becomes checked, and the animator runs from the drop point to the
                    // nearer end. A release without a drag falls through to super, which turns the
                    // tap into performClick.
                    if (dragging) {
                        val fraction = positionToFraction(thumbX)
                        isChecked = fraction >= 0.5
                        animator.setFloatValues(fraction, if (isChecked) 1f else 0f)
                        runThumbAnimation()

                        dragging = false
                        return true
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    // Dragging starts once a touch that began on the thumb leaves it
                    dragging =
                        touchingThumb && (dragging || x > thumbX + thumbRadius || x < thumbX - thumbRadius)
                    if (dragging) {
                        // Stops a scrolling parent from taking over the gesture while the thumb is
                        // dragged.
                        parent.requestDisallowInterceptTouchEvent(true)
                        // Shifts the target back by one radius, so the thumb's leading edge rather
                        // than its centre follows the finger. This is skipped when the thumb
                        // already rests at that end.
                        if (x > thumbX && thumbX != checkedThumbX) x -= thumbRadius
                        else if (x < thumbX && thumbX != uncheckedThumbX) x += thumbRadius
                        applyFraction(positionToFraction(x))
                        invalidate()
                    }
                }
            }
            return super.onTouchEvent(event)
        } else return false
    }

    /**
     * The tap path: toggle animates the change. The border is then reset to the plain colour,
     * hidden when checked and opaque otherwise.
     */
    override fun performClick(): Boolean {
        toggle()
        borderPaint.color = borderColor
        borderPaint.alpha = if (isChecked) 0x00 else 0xFF
        invalidate()
        return super.performClick()
    }

    override fun isChecked(): Boolean = _isChecked

    /**
     * Only a real change stores the value. Storing it triggers the observable callback, points the
     * animator from the old end to the new one and restarts it.
     */
    override fun setChecked(checked: Boolean) {
        if (_isChecked != checked) {
            _isChecked = checked
            if (_isChecked) {
                animator.setFloatValues(0f, 1f)

                updateStateDescription("checked")
            } else {
                animator.setFloatValues(1f, 0f)

                updateStateDescription("not_checked")
            }
            runThumbAnimation()
        }
    }

    /**
     * Repaints with the colours for the new enabled state; this also runs while init applies the
     * XML attributes.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        updatePaints()
        invalidate()
    }

    override fun toggle() = setChecked(!isChecked)

    /**
     * Clamps first, so 0.5 gives 127 and any fraction above 1 gives 255.
     */
    private fun fractionToAlpha(fraction: Float) =
        (fraction.coerceIn(0f, 1f) * 255).toInt()

    /**
     * Maps an x position to 0..1 along the thumb's travel and clamps anything beyond the ends.
     * With ends 17 and 43, x 30 gives 13/26 = 0.5.
     */
    private fun positionToFraction(position: Float) =
        (position - uncheckedThumbX).let { checkedPosition ->
            checkedPosition / (checkedThumbX - uncheckedThumbX)
        }.run { coerceIn(0f, 1f) }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener
    }

    /**
     * Runs after every property initializer above, so the paints, animator and state delegate
     * already exist when the attributes are read. The paints and state description are then set
     * from those XML values.
     */
    init {
        applyAttributes(attrs, defStyleAttr)

        updatePaints()
        initRects()

        updateStateDescription(if (isChecked) "checked" else "not_checked")

        animator.setFloatValues(0f, 1f)

        animator.duration = 250L

        // Each animation frame runs applyFraction and then requests a redraw.
        animator.addUpdateListener(animatorUpdateListener)

        // Being clickable lets the base onTouchEvent turn a tap into performClick.
        isClickable = true

        ViewCompat.setAccessibilityDelegate(this, SwitchAccessibility(this))
    }
}
