/*
 * The contract that a payment flow drives to show its progress and outcome.
 */
package payment

/**
 * What a payment flow shows while it runs: loading, then success, an error or a cancel.
 */
interface PaymentView {
    fun showLoading(show: Boolean)
    fun showSuccess()
    fun showError(message: String)
    fun cancel()
}
