/*
 * Holds a field's error flag and its message separately: setting one never changes the other, so
 * callers set both.
 */
package app.ui

import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormErrorModel

/**
 * Keeps the error state of one field for the view that shows it: whether it is in error, the message
 * to show, and the entry of the field in the screen's error list.
 */
class ErrorHandler(private val field: FormField) {
    private var errorStatus = false
    private var errorMessage: String? = null

    /**
     * Each call builds a new FormErrorModel from the field, so two calls do not give the same
     * object.
     */
    fun getFormErrorModel(): FormErrorModel = FormErrorModel(field)

    fun hasError(): Boolean = errorStatus

    fun hasErrors(): Boolean = hasError()

    fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
    }

    fun setErrorMessage(message: String?) {
        errorMessage = message
    }

    fun getFieldErrorMessage(): String? = errorMessage
}
