/*
 * Lays out a container form field as a constraint layout. The factory attaches the layout, clones
 * its constraint set and then renders the container's child field views into it. Values move as a
 * map keyed by child field name, which is split out to the child views and gathered back from
 * them. Drawing places the children between the styler's before and after passes, and each child
 * is clipped to a rounded rectangle that is rebuilt on every size change. Confirm and dismiss show
 * or hide a lazily built shade and a centred spinner.
 */
package app.typography

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.LayoutInfo
import com.gardafen.members.sdk.views.SpinnerField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import styling.FieldStyler
import styling.StyledField
import app.ui.DialogActions
import app.ui.ErrorHandler
import ui.ErrorDisplay
import app.ui.FieldView
import app.ui.TdLog
import java.util.HashMap

class FieldLayout(
    context: Context,
    private val fieldData: FormField
) : ConstraintLayout(context), FieldView, DialogActions, StyledField, ErrorDisplay {

    /** The field this view represents. */
    override val field: FormField get() = fieldData

    /** Handles the styling of this view. */
    private val styler = FieldStyler(this)
    /**
     * Backs hasError and the error status and message setters.
     */
    private val errorHandler: ErrorHandler = ErrorHandler(fieldData)
    /** Constraint set used to position child views. */
    val constraintSet: ConstraintSet = ConstraintSet()

    /**
     * Progress spinner created on first use.
     * Centered in this layout.
     */
    private val progressSpinner: ProgressSpinner by lazy {
        ProgressSpinner(context).apply {
            id = generateViewId()
            this@FieldLayout.addView(this)

            // Width and height both take the spinner margin value, so the spinner is a square
            // pinned to all four parent sides, which centres it.
            val margin = SpinnerField.spinnerMargin(context)
            constraintSet.constrainWidth(id, margin)
            constraintSet.constrainHeight(id, margin)

            constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            // Constraints take effect only once applied, and the first access, from onConfirm or
            // onDismiss, both builds and places the spinner.
            constraintSet.applyTo(this@FieldLayout)
        }
    }

    /**
     * Semi-transparent overlay shown together with the progress spinner.
     */
    private val progressShade: View by lazy {
        View(context).apply {
            id = generateViewId()
            setBackgroundColor(0xDFFFFFFF.toInt())
            // Because a plain View has no addView, this call goes to the layout's addView, so the
            // shade becomes a child of this layout.
            addView(this)

            // Match constraints: the shade takes the extent its connections give it.
            constraintSet.constrainWidth(id, ConstraintSet.MATCH_CONSTRAINT)
            constraintSet.constrainHeight(id, ConstraintSet.MATCH_CONSTRAINT)

            constraintSet.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
            constraintSet.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

            constraintSet.applyTo(this@FieldLayout)
        }
    }

    /** Reusable rect for clipping operations. */
    private val clipRect = RectF()
    /** Path used to clip drawing to rounded corner shape. */
    private val clipPath = Path()

    init {
        fieldData.view = this
        // ViewGroups skip their own drawing by default; this turns it on for this layout.
        setWillNotDraw(false)
        // Apply the field's layout, if any
        fieldData.layout?.let { layout ->
            bindLayout(layout)
        }
    }

    /** Applies the given layout to this view. */
    override fun bindLayout(layout: LayoutInfo, animate: Boolean) {
        styler.bindLayout(layout, animate)
    }

    override fun hasError(): Boolean = errorHandler.hasError()

    /** Updates the clip path to match current size and corner radius. */
    private fun updateClipPath() {
        // The clip height excludes the styler's bottom inset: a height of 100 with an inset of 8
        // clips children to the top 92 px.
        clipRect.set(0f, 0f, width.toFloat(), height.toFloat() - styler.bottomInset())
        clipPath.reset()
        clipPath.addRoundRect(clipRect, styler.cornerRadius(), styler.cornerRadius(), Path.Direction.CW)
    }

    override fun dispatchDraw(canvas: Canvas) {
        styler.drawBefore(canvas)
        super.dispatchDraw(canvas)
        styler.drawAfter(canvas)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        // Until the first size change the path is empty, so children draw unclipped.
        if (!clipPath.isEmpty) {
            canvas.clipPath(clipPath)
        }
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun onConfirm() {
        // The shade is touched first, so it is created and added before the spinner, and the
        // spinner is drawn on top of it.
        progressShade.visibility = VISIBLE
        progressSpinner.visibility = VISIBLE
    }

    override fun onDismiss() {
        progressShade.visibility = GONE
        progressSpinner.visibility = GONE
    }

    override fun reset() {
        // No-op for typography view
    }

    override fun clear() {
        for (i in 0 until childCount) {
            (getChildAt(i) as? FieldView)?.clear()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateClipPath()
        styler.onSizeChanged()
    }

    override fun setFieldValue(value: Any) {
        // Anything other than a HashMap is ignored.
        val map = value as? HashMap<*, *>

        if (map == null) {
            return
        }
        for (i in 0 until childCount) {
            (getChildAt(i) as? FieldView)?.apply {
                val childField = field
                // Children whose name is absent, or mapped to null, keep their value.
                if (childField != null && map.containsKey(childField.name)) {
                    // Each matching non-null entry is passed to that child's own setFieldValue,
                    // and that value may itself be another map.
                    map[childField.name]?.let { setFieldValue(it) }
                }
            }
        }
    }

    override fun setLayerType(layerType: Int, paint: Paint?) {
        val effectiveType = when {
            // Below Android P, a styler that needs software rendering forces a software layer
            // whatever type is requested; from P on, the requested type passes through unchanged.
            !styler.usesSoftwareLayer() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                layerType

            else -> View.LAYER_TYPE_SOFTWARE
        }
        super.setLayerType(effectiveType, paint)
    }

    override fun getFieldValue(): HashMap<String, Any?>? {
        // Children with no field or with a null value are left out, and getFieldValue runs twice
        // for each child that is kept.
        val validValues: List<FieldView> = children
            .filterIsInstance<FieldView>()
            .filter { it.field != null && it.getFieldValue() != null }
            .toList()

        // Returns null, not an empty map, when no child has a value.
        if (validValues.isEmpty()) {
            return null
        }

        val result = HashMap<String, Any?>()

        validValues.forEach { view ->
            result[view.field!!.name] = view.getFieldValue()
        }

        return result
    }

    override fun getBottomMargin(): Int = 0

    override fun setErrorStatus(isError: Boolean) = errorHandler.setErrorStatus(isError)

    override fun setErrorMessage(message: String?) = errorHandler.setErrorMessage(message)

    // --- Companion ---

    companion object Factory {

        fun create(
            context: ActivityBase,
            root: ViewGroup,
            data: FormField,
            index: Int,
            uiFactory: FieldRenderer
        ): Boolean {
            val layout = FieldLayout(context, data)
            FieldRenderer.attacher.attachTo(layout, root, index)
            // The clone is taken before rendering, so it holds only the children present now; the
            // lazy shade and spinner later add to this same set and apply it.
            layout.constraintSet.clone(layout)

            FieldRenderer.attacher.bind(context, data)

            try {
                // Only the first entry of fieldLayouts is rendered. An empty list throws here and,
                // like any other rendering failure, is only logged, so create still returns true.
                val containerFields = data.fieldLayouts[0].containerFields
                uiFactory.renderContainer(layout, data, containerFields)
            } catch (e: Exception) {
                TdLog.logError(this, "setContainerLayout error: ${e.message}")
            }

            return true
        }
    }

}
