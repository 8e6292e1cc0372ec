/*
 * Extends FormContainer with access to the drop-down's views, a selection listener, a choice made
 * by index, and updates from field properties.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import com.gardafen.members.sdk.views.DropDownSelectedListener
import events.FieldProperty

/**
 * A box that offers a list of choices.
 */
interface DropDownContainer : FormContainer {
    /** Told when the chosen item changes. */
    fun interface ItemChangedListener {
        /**
         * index is the position in the container's list of choices.
         */
        fun onItemChanged(index: Int)
    }

    fun getDownArrow(): View?

    fun getDropDown(): View?

    fun refresh()

    fun setDropDownSelectedListener(listener: DropDownSelectedListener)

    fun setDropdownSelection(selection: Int)

    /** Takes the choices (and the chosen one) that a property update sends. */
    fun updateInput(property: FieldProperty)
}
