/*
 * On load, this finds the first field whose params mark it as a PayPal button, reads its price,
 * and wires the field's action to start a payment. PaymentCallback sends the controller's events
 * back to the screen: messages are shown as errors, validity confirms or dismisses the field's
 * dialog, completion runs the field's own action, and loading toggles the navigator. Responses
 * from a message room update every open MessagingScreen and pop to the root, and other responses
 * get the default handling.
 */
package screens

import paypal.PaypalPaymentController
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import app.ui.AppUtils
import app.ui.DialogActions
import app.ui.logError
import api.ResponseEvent
import app.screens.MessagingScreen
import org.json.JSONObject
import json.JsonDeserializers
import json.JsonParser
import payment.ActionCallback

class PaymentScreen : ScreenController() {
    /**
     * Built on first use, which happens in startPayment when a priced button is pressed.
     */
    private val paymentController: PaypalPaymentController by lazy { PaypalPaymentController(this) }

    private fun setupPaypalButton() {
        val field =
            formScreen.fields.firstOrNull {
                // Null fields or null params count as no match, and with no match nothing is
                // wired.
                it?.params?.contains("TDFieldOptionPaypalButton") == true
            } ?: return

        // The price may come as a JSON object or as a plain string
        val priceValue = AppUtils.getFieldProperty(field, "price")
        // If no String parser is registered, or it returns null, a JSONObject price ends up null.
        val price =
            if (priceValue is JSONObject) {
                val deserializer =
                    runCatching {
                        // runCatching turns a missing map entry into a failure result, which is
                        // then logged rather than thrown.
                        JsonDeserializers.jsonDeserializableMap[String::class] as JsonParser<String>?
                            ?: throw IllegalStateException(
                                "No [${JsonParser::class.simpleName}] found for class ${String::class}. " +
                                    "It should be added manually to ${JsonDeserializers::class.qualifiedName}.jsonDeserializableMap",
                            )
                    }
                deserializer.exceptionOrNull()?.let { JsonDeserializers.logError(it.message) }
                deserializer.getOrNull()?.fromJsonOrNull(priceValue) ?: priceValue as? String
            } else {
                priceValue as? String
            }
        // With a null price the listener is still set, but pressing the field starts nothing.
        field.setOnActionListener { f -> price?.let { p -> startPayment(f, p) } }
    }

    private fun startPayment(
        field: FormField,
        price: String,
    ) {
        // The view serves as the dialog only if it implements DialogActions, otherwise validity
        // changes are ignored.
        val dialog = field.view as? DialogActions
        paymentController.startPayment(price, PaymentCallback(dialog, this, field))
    }

    class PaymentCallback(
        private val dialog: DialogActions?,
        private val screen: PaymentScreen,
        private val field: FormField,
    ) : ActionCallback {
        override fun onMessage(message: String?) {
            // Null and empty messages are dropped.
            message.takeUnless { it.isNullOrEmpty() }?.let {
                screen.activity.showErrorMessage(it)
            }
        }

        override fun onValidityChanged(isValid: Boolean) {
            dialog?.let { d -> if (isValid) d.onConfirm() else d.onDismiss() }
        }

        override fun onComplete() {
            // Completion hands off to the field's action through the screen's usual action
            // handling.
            screen.handleAction(field.action, field)
        }

        override fun showLoading(show: Boolean) = screen.navigator.setLoading(show)
    }

    override fun onResponse(response: ResponseEvent?) {
        // A null response falls through to the default handling.
        if (response != null && MessagingScreen.isFromMessageRoom(response.json)) {
            activity.navigator.screens.filterIsInstance<MessagingScreen>().forEach {
                it.applyMessageToggles(response.json)
            }
            activity.navigator.popToRoot()
        } else {
            super.onResponse(response)
        }
    }

    override fun onScreenLoaded(screen: FormScreen) {
        super.onScreenLoaded(screen)
        // Runs after the base loading, so the button is found among the loaded screen's fields.
        setupPaypalButton()
    }
}
