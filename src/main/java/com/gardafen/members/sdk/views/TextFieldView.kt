/*
 * A MapView subclass registered as a form field view that fills its parent both ways. Its field
 * value is the field text when that text is non-empty, and its other field hooks do nothing.
 * create builds and attaches it only when maps are both enabled and available, and otherwise
 * returns false without creating a view.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import app.ui.AppUtils
import app.ui.FieldView
import app.typography.FieldRenderer
import com.gardafen.members.sdk.data.FormField
import com.google.android.gms.maps.MapView

@SuppressLint("ViewConstructor")
class TextFieldView(
        context: Context,
        override val field: FormField
) : MapView(context), FieldView {

    override fun getFieldValue(): Any? {
        // Null for both null and empty text.
        return field.text?.takeIf { !it.isEmpty() }
    }

    init {
        layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT)
        field.view = this
    }

    override fun getBottomMargin(): Int = 0
    override fun setFieldValue(value: Any) {}
    override fun refresh() {}
    override fun release() {}

    companion object {
        fun create(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            // Both checks must pass; if either fails, nothing is created and the caller gets
            // false.
            if(!(AppUtils.isMapEnabled() && AppUtils.isMapAvailable(context)))
                return false

            val textField = TextFieldView(context, field)
            return FieldRenderer.attacher.run {
                attach(textField, root, index)
                bindAccessibility(context, field)
                true
            }
        }
    }
}
