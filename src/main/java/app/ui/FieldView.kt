/*
 * Only field, getFieldValue, setFieldValue and getBottomMargin must be implemented; each other
 * hook has an empty default, so calling it on any view is harmless.
 */
package app.ui

import com.gardafen.members.sdk.data.FormField

/**
 * A view that shows one field of a screen and holds its value.
 * Kotlin views override [field] as a property and the rest as functions; Java views override getters.
 * The hooks with a body are optional: a view with nothing to refresh, clear or release keeps them.
 */
interface FieldView {
    val field: FormField

    /**
     * The value may be null here, while setFieldValue takes only a non-null value.
     */
    fun getFieldValue(): Any?

    fun setFieldValue(value: Any)

    fun getBottomMargin(): Int

    fun refresh() {}

    fun refreshFonts() {}

    fun refreshStyle() {}

    fun updateStyle() {}

    fun updateParams() {}

    fun onAttached() {}

    fun clear() {}

    fun reset() {}

    fun clearValue() {}

    fun clearFieldState() {}

    fun clearErrorState() {}

    fun release() {}
}
