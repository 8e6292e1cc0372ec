/*
 * Stands in for a form field as a plain View that a FieldPainter draws around and whose taps go to
 * the field's clickActionListener. It holds no value, since reads return null and writes are
 * ignored, while validity comes only from the error status recorded through setErrorMessage and
 * setErrorStatus.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.FieldLayout
import com.gardafen.members.sdk.data.FormField
import decoration.FieldPainter
import decoration.LayoutBindable
import app.typography.FieldRenderer
import ui.FieldEditor
import ui.FieldStatus
import app.ui.FieldView

internal class ClickableFieldView(context: Context, val tdField: FormField) : View(context),
    FieldView, LayoutBindable, FieldEditor {

    private val painter: FieldPainter
    private val errorState = FieldStatus()

    init {
        // The painter is created before bindLayout runs below, because binding is delegated to it.
        painter = FieldPainter(this)
        tdField.view = this
        // Without a click listener on the field the view is not reported to accessibility
        // services, though taps still reach onClick and do nothing.
        if (tdField.clickActionListener == null) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        setOnClickListener { onClick(this, it) }
        tdField.layout?.let { bindLayout(it) }
    }

    override fun bindLayout(layout: FieldLayout, isCompact: Boolean) {
        painter.bindLayout(layout, isCompact)
    }

    override fun isValid(): Boolean {
        return errorState.isValid()
    }

    override fun clearValue() {}
    override fun release() {}

    override fun onDraw(canvas: Canvas) {
        // Painter output is layered beneath and above whatever the View itself draws.
        painter.drawBefore(canvas)
        super.onDraw(canvas)
        painter.drawAfter(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the painter's bounds in step with each size change.
        painter.updateBounds()
    }

    override val field: FormField
        get() = tdField

    override fun getFieldValue(): Any? {
        return null
    }

    override fun setErrorMessage(msg: String?) {
        errorState.setErrorMessage(msg)
    }

    override fun setErrorStatus(isError: Boolean) {
        errorState.setErrorStatus(isError)
    }

    override fun setFieldValue(value: Any) {}

    override fun getBottomMargin(): Int = 0

    companion object {
        fun createAndAttach(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val fieldView = ClickableFieldView(context, field)
            FieldRenderer.attachTo(fieldView, root, index)
            FieldRenderer.notifyAttached(context, field)
            return true
        }

        private fun onClick(owner: ClickableFieldView, v: View) {
            owner.tdField.clickActionListener?.onClick(owner.tdField)
        }
    }
}
