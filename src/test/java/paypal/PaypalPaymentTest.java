/*
 * Drives a payment through the PayPal controller inside a started activity, recording each view
 * callback in order in shown. Starting a payment turns loading on and then off while a checkout
 * page opens in a WebView. That page's WebViewClient decides which redirects end the payment. A
 * success link with a token and a PayerID succeeds only once the server holds the token as paid,
 * and otherwise ends in an error. The cancel button notifies the server and removes the page.
 */
package paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import payment.PaymentView;
import screens.ScreenController;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PaypalPaymentTest {
	/** What the payment showed, in order. */
	private final List<String> shown = new ArrayList<>();
	/**
	 * Set by each test before the payment starts, because showSuccess reads the token from this
	 * screen's request params at the moment it is called.
	 */
	private ScreenController screen;

	private final PaymentView view = new PaymentView() {
		@Override
		public void showLoading(boolean show) {
			shown.add("loading " + show);
		}

		@Override
		public void showSuccess() {
			shown.add("success " + screen.request.params.get("paypal_token"));
		}

		@Override
		public void showError(String message) {
			shown.add("error " + message);
		}

		@Override
		public void cancel() {
			shown.add("cancel");
		}
	};

	/**
	 * Returns the first WebView under the given view, or null once the payment page has been taken
	 * down. The tests poll it both to wait for the page and to prove it is gone.
	 */
	private static WebView webView(View view) {
		java.util.List<WebView> found = App.views(view, WebView.class);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void aPaymentOpensPaypalAndSucceedsOnlyOncePaid() {
		MainActivity activity = App.start();
		screen = activity.navigator.controller;
		View root = activity.getWindow().getDecorView();
		new PaypalPaymentController(screen).startPayment("10.00", view);
		App.waitFor(() -> webView(root) != null);
		String url = shadowOf(webView(root)).getLastLoadedUrl();
		// The token is everything after "token=", so the URL check below holds only while the
		// token is the last query parameter.
		String token = url.substring(url.indexOf("token=") + "token=".length());
		assertEquals(App.server.url() + "/paypal/checkout?token=" + token, url);
		assertEquals(List.of("loading true", "loading false"), shown);

		// Back from PayPal with a payer, but the stand-in has no payment: an error.
		WebView page = webView(root);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// Returning true means the client took over the redirect instead of letting the WebView
		// load it.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://h/paypal/payments/success?token=" + token + "&PayerID=P1"));
		App.waitFor(() -> shown.size() == 3);
		assertEquals("error Something went wrong with Paypal. Please try again later or select a different payment method.", shown.get(2));

		// Once the server holds the token as paid, the same redirect ends in success instead of an
		// error.
		App.server.paidPaypalTokens.add(token);
		assertTrue(client.shouldOverrideUrlLoading(page, "https://h/paypal/payments/success?token=" + token + "&PayerID=P1"));
		App.waitFor(() -> shown.size() == 4);
		assertEquals("success " + token, shown.get(3));
		// The token was present when showSuccess ran but is cleared from the params afterwards,
		// and the page is gone.
		assertNull(screen.request.params.get("paypal_token"));
		assertNull(webView(root));
	}

	@Test
	public void aRefusedPaymentRequestEndsTheLoadingWithAnError() {
		screen = App.start().navigator.controller;
		// An empty amount is refused, yet loading still turns off before the error arrives, giving
		// exactly three entries.
		new PaypalPaymentController(screen).startPayment("", view);
		App.waitFor(() -> shown.size() == 3);
		assertEquals(List.of("loading true", "loading false",
				"error Something went wrong with Paypal. Please try again later or select a different payment method."), shown);
	}

	@Test
	public void otherPagesLoadAndCancelEndsThePayment() {
		MainActivity activity = App.start();
		screen = activity.navigator.controller;
		View root = activity.getWindow().getDecorView();
		new PaypalPaymentController(screen).startPayment("25.00", view);
		App.waitFor(() -> webView(root) != null);
		WebViewClient client = shadowOf(webView(root)).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webView(root), "https://h/other"));
		assertFalse(client.shouldOverrideUrlLoading(webView(root), "not a url"));
		// A success link without a PayerID is left to load, like any other page or a string that
		// is not a URL.
		assertFalse(client.shouldOverrideUrlLoading(webView(root), "https://h/paypal/payments/success?token=T"));

		// Counting the requests first lets the wait below look only at requests sent after the
		// cancel click.
		int served = App.server.requests.size();
		root.findViewById(form.ViewIds.cancelButton).performClick();
		assertTrue(shown.contains("cancel"));
		assertNull(webView(root));
		App.waitFor(() -> App.server.requests.stream().skip(served)
				.anyMatch(r -> r.startsWith("GET /paypal/payments/cancel?token=EC-")));
	}
}
