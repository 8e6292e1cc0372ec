/*
 * Lets TdFormField drive any input box through one set of calls, whatever view sits inside. The
 * boxes shown here answer the calls they have no use for with a no-op or null.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import app.ui.AsyncValidationListener

/**
 * The input box of a TdFormField (an edit text, a drop-down, a date picker): its text and value,
 * its look for each [Status], and its enabled and focus state.
 */
interface FormContainer {
    /** The look of each status: the border's colour and width in dp (grey, blue, amber, red). */
    enum class Status(val borderColor: Int, val borderWidth: Int) {
        /**
         * The ARGB literals exceed Int's range, so toInt() keeps their 32 bits as a negative Int
         * colour with full alpha.
         */
        DEFAULT(0xFF979797.toInt(), 1),
        /**
         * DEFAULT alone has a 1 dp border; the other states use 2 dp.
         */
        FOCUSED(0xFF2A6FDB.toInt(), 2),
        WARNING(0xFFAA7605.toInt(), 2),
        ERROR(0xFFC9311A.toInt(), 2),
    }

    fun getStatus(): Status

    fun setStatus(status: Status)

    fun getText(): String

    fun setText(text: String)

    /** The value the form sends (null while a choice box has no choice). */
    fun getFieldValue(): String?

    fun setFieldValue(value: String)

    /** Whether an empty box counts as valid. */
    fun getBypassIsValid(): Boolean

    fun setBypassIsValid(bypassIsValid: Boolean)

    fun getLeftIcon(): View?

    /** The group at the box's end that holds its status icons. */
    fun getStatusContainer(): View

    fun setContainerEnabled(enabled: Boolean)

    fun setContainerFocusable(focusable: Boolean)

    fun setContainerFocusableInTouchMode(focusable: Boolean)

    fun setAsyncValidationListener(listener: AsyncValidationListener)

    fun setItemChangedListener(listener: DropDownContainer.ItemChangedListener)
}
