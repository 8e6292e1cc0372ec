/*
 * Adapts a screen's three callbacks to PaymentView through default methods. A screen then
 * implements only onMessage, onValidityChanged, onComplete and showLoading.
 */
package payment

/**
 * A screen's side of a payment: it hears messages, whether the payment makes the form valid, and
 * its completion. As the payment's view, a success makes the form valid and completes it, an
 * error is a message, and a cancel makes the form invalid; the screen shows the loading.
 */
interface ActionCallback : PaymentView {
    fun onMessage(message: String?)
    fun onValidityChanged(isValid: Boolean)
    fun onComplete()

    override fun showSuccess() {
        // Validity is set before completion, so the completion step sees a valid form.
        onValidityChanged(true)
        onComplete()
    }

    override fun showError(message: String) = onMessage(message)

    override fun cancel() = onValidityChanged(false)
}
