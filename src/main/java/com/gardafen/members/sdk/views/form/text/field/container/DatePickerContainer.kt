/*
 * Extends FormContainer with refresh, reset and the time picker's step in minutes.
 */
package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A box whose value is picked from a calendar.
 */
interface DatePickerContainer : FormContainer {
    fun refresh()

    fun reset()

    /** The step of the time picker, in minutes. */
    fun setTimeInterval(timeInterval: Float)
}
