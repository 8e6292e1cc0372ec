/*
 * Screens drive editable fields through these calls, setting the error message and the error flag
 * as separate steps.
 */
package ui

/**
 * A field view that a screen checks and clears: it reports validity and takes the error state the screen sets.
 */
interface FieldEditor {
    fun isValid(): Boolean

    fun clearValue()

    fun release()

    fun setErrorMessage(msg: String?)

    fun setErrorStatus(isError: Boolean)
}
