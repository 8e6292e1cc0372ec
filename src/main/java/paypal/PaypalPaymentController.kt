package paypal

import android.os.Handler
import android.os.Looper
import api.ApiClient
import api.ApiRequest
import app.util.StringResources
import com.gardafen.members.sdk.GardafenSdk
import provider.VcDataProvider
import screens.ScreenController
import screens.WebService
import payment.PaymentView
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Controller for paypal payments. Manages requests and responses with the api and paypal's server.
 */
class PaypalPaymentController(private val dataProvider: VcDataProvider) {
  //size of one allows: all calls will take place on background thread, but sequentially (only one task can run at an atime)
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Posts results back to the main thread, where the listener and web view are touched.
   */
  private val mainHandler = Handler(
    Looper.getMainLooper()
  )
  private var listener: PaymentView? = null
  /**
   * Holds the token from the last payment response; empty before one arrives and after a cancel.
   */
  private var token = ""

  private fun buildPaymentParams(price: String): HashMap<String, Any> {
    // Both popup events carry the fixed value "tmp".
    val onEvent = hashMapOf("on_start" to "tmp", "on_complete" to "tmp")
    val payment = hashMapOf<String, Any?>(
      "amount" to price,
      "digital" to "true",
      "mobile" to "true",
      "recurring" to "false",
      "popup" to "false",
      "popup_event" to onEvent
    )

    // member_id is added only when the current request has it, so no null entry is sent.
    if (getUrlRequest().params.containsKey("member_id")) {
      payment["member_id"] = getUrlRequest().params["member_id"]
    }

    // With no signed-in user, logged_in_member_id is left out.
    GardafenSdk.currentUser?.run { payment["logged_in_member_id"] = memberID }

    val request = hashMapOf<String, Any>("payment" to payment, "commit" to "Pay")
    return request
  }

  /**
   * Posts a payment request and opens the returned paypal payment url in the web view.
   */
  private fun submitPayment(map: HashMap<String, Any>) {
    listener?.showLoading(true)
    executor.execute {
      val response =
        GardafenSdk.apiClientInstance
          .makeApiCall(ApiClient.HttpMethod.POST, "paypal/payments", map, false)
      val success = response.first
      // A failed call takes the loading indicator down and tells the member.
      if (!success) {
        mainHandler.post {
          listener?.showLoading(false)
          listener?.showError(StringResources.getText("Something went wrong with Paypal. Please try again later or select a different payment method."))
        }
        return@execute
      }
      mainHandler.post {
        //got url, open url handler in webview
        val paypalInitialResponse = response.second as JSONObject
        val paypalUrl = paypalInitialResponse.optString("request_url")
        // Stored so the later success or cancel request can send it.
        token = paypalInitialResponse.optString("token")
        GardafenSdk.baseHelper?.trackScreenView("Paypal")
        listener?.showLoading(false)
        getWebService().loadUrl(paypalUrl,
          PaypalWebViewClient(::onPaymentSuccess, ::onPaymentCancel)
        )
      }
    }
  }

  private fun cancelPayment() {
    // read the token before it is cleared below
    val cancelToken = token
    // The cancel request runs in the background while the UI is reset at once, without waiting for
    // it.
    executor.execute {
      val cancelParams = hashMapOf<String, Any>("token" to cancelToken)
      GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.GET, "paypal/payments/cancel", cancelParams, false)
    }
    listener?.cancel()
    getWebService().hideLoading()
    token = ""
  }

  private fun executeSuccess(payerId: String) {
    executor.execute {
      // The token is read when this task runs on the executor, not when executeSuccess is called.
      val params = hashMapOf<String, Any>("token" to token, "PayerID" to payerId)
      val response = GardafenSdk.apiClientInstance
        .makeApiCall(ApiClient.HttpMethod.GET, "paypal/payments/success", params, false)
      mainHandler.post {
        getWebService().hideLoading()
        if (response.first) { //success

          getUrlRequest().params["paypal_token"] = token
          listener?.showSuccess()
          clearPaypalParams()
        }
        else {
          val message =
            StringResources.getText("Something went wrong with Paypal. Please try again later or select a different payment method.")
          listener?.showError(message)
        }
      }
    }
  }

  /** Start the payment process, clearing old paypal params first */
  fun startPayment(price: String, listener: PaymentView?) {
    this.listener = listener
    clearPaypalParams()
    submitPayment(buildPaymentParams(price))
  }

  private fun getBaseController() : ScreenController {
    return dataProvider.currentScreen
  }

  private fun getWebService() : WebService {
    return dataProvider.navigator
  }

  private fun getUrlRequest() : ApiRequest {
    // Falls back to the current screen's built request when the data provider has no event
    // handler.
    return dataProvider.eventHandler ?: getBaseController().buildFormData()
  }

  private fun clearPaypalParams(){
    getUrlRequest().params.remove("paypal_token")
    getUrlRequest().params.remove("cc_info.masked_card_number")
  }

  private fun onPaymentSuccess(payerId: String) {
    executeSuccess(payerId)
  }

  private fun onPaymentCancel() {
    cancelPayment();
  }
}
