/*
 * Implementers supply only the flag; by default setErrorMessage derives it, treating a null or
 * empty message as no error.
 */
package ui

/**
 * A field view that shows whether its field is in error.
 */
interface FieldErrorHandler {
    fun hasError(): Boolean

    fun setErrorStatus(hasError: Boolean)

    /** A message puts the field in error, none clears it. */
    fun setErrorMessage(error: String?) {
        setErrorStatus(!error.isNullOrEmpty())
    }
}
