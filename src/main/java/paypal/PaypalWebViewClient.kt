/*
 * Watches web view navigation for return URLs: one with a PayerID value whose path contains the
 * success or cancel route fires the matching callback, and a cancel button click also cancels.
 */
package paypal

import android.net.UrlQuerySanitizer
import android.view.View
import android.webkit.WebView
import app.ui.AppLog
import form.ViewIds
import screens.WebService
import java.net.URL

class PaypalWebViewClient(
    private val onSuccess: (String) -> Unit,
    private val onCancel: () -> Unit
) : WebService.WebViewCallback {

    override fun onPageStarted(view: View?, webView: WebView?, url: String?) {
        // do nothing
    }

    override fun onPageFinished(view: View?, webView: WebView?, url: String?) {
        // do nothing
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return try {
            val uri = URL(url)
            // A URL with a PayerID value is consumed even if its path matches neither route; one
            // without it loads normally.
            UrlQuerySanitizer(url).getValue("PayerID")?.let {
                when {
                    uri.path.contains("paypal/payments/success") -> onSuccess(it)
                    uri.path.contains("paypal/payments/cancel") -> onCancel()
                }
                return true
            }
            false
        } catch (e: Exception) {
            AppLog.logError(this, " error in webview callback: ${e.message}")
            false
        }
    }

    override fun attachClickListener(view: View?) {
        view?.findViewById<View>(ViewIds.cancelButton)?.setOnClickListener { onCancel() }
    }
}
