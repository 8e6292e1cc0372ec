/*
 * Extends FormContainer with the edit text, its clear button, and two listeners: one for the
 * keyboard's action key and one for the loss of focus.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.widget.EditText

/**
 * A box the user types into.
 */
interface EditTextContainer : FormContainer {
    /** Told of the keyboard's action key (done, next ...); true when it was handled. */
    fun interface EditTextActionListener {
        /**
         * actionId is the EditorInfo action of the key that was pressed.
         */
        fun onEditorAction(actionId: Int): Boolean
    }

    /** Told when the box loses the focus. */
    fun interface DeactivatedListener {
        fun onDeactivated()
    }

    fun getCloseButton(): View?

    fun getTextInputView(): EditText?

    fun setEditTextActionListener(listener: EditTextActionListener?)

    fun setOnDeactivatedListener(listener: DeactivatedListener)
}
