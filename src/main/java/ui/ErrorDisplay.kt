/*
 * Lets a caller query and set the view's error flag and its message separately.
 */
package ui

/** A view that shows an error state of its own. */
interface ErrorDisplay {
    fun hasError(): Boolean

    fun setErrorStatus(isError: Boolean)

    fun setErrorMessage(message: String?)
}
