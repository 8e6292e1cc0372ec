/*
 * Sets the contract for showing a web page. loadUrl starts a page and hands its lifecycle events
 * to the given callback, and hideLoading ends it. Through the callback, a caller sees each page
 * start and finish and can intercept navigation.
 */
package screens;

import android.view.View;
import android.webkit.WebView;

/**
 * Shows a web page over the screens (the navigator does): the callback follows its loading and
 * may take over its links; the page's container holds a cancel button (ViewIds.cancelButton).
 */
public interface WebService {
	void loadUrl(String url, WebViewCallback callback);

	/** Closes the page and any loading indicator. */
	void hideLoading();

	interface WebViewCallback {
		void onPageStarted(View view, WebView webView, String url);

		void onPageFinished(View view, WebView webView, String url);

		/** True when the callback handled the url, which then does not load. */
		boolean shouldOverrideUrlLoading(WebView view, String url);

		/** Lets the callback join the page's container (its cancel button). */
		void attachClickListener(View view);
	}
}
