/*
 * Keeps the two error inputs apart, so clearing one leaves the field invalid while the other still
 * holds; a message with the status false is still invalid.
 */
package ui

/**
 * The error state of a field that a screen sets from outside: valid while it has neither an error status nor a message.
 */
class FieldStatus {
    private var errorMessage: String? = null
    private var errorStatus = false

    fun isValid(): Boolean = !errorStatus && errorMessage.isNullOrEmpty()

    fun setErrorMessage(message: String?) {
        errorMessage = message
    }

    fun setErrorStatus(isError: Boolean) {
        errorStatus = isError
    }
}
