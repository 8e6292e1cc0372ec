/*
 * Checks that the payment screen's PayPal button opens a checkout page. After the paid redirect,
 * the screen completes the payment, stores the paid token in the session and returns to the
 * welcome screen. A payment response carrying a message room id also sends the app back to its
 * first screen.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ResponseEvent;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreenTest {
	private static WebView webView(View view) {
		java.util.List<WebView> found = App.views(view, WebView.class);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void thePaypalButtonPaysThenRunsTheFieldsAction() throws Exception {
		MainActivity activity = App.start();
		ScreenController welcome = activity.navigator.controller;
		activity.navigator.openScreen(false, false, "Payment");
		PaymentScreen screen = (PaymentScreen) activity.navigator.controller;
		View root = activity.getWindow().getDecorView();
		screen.fieldViews.get("paypal").performClick();
		App.waitFor(() -> webView(root) != null);
		String url = shadowOf(webView(root)).getLastLoadedUrl();
		String token = url.substring(url.indexOf("token=") + "token=".length());
		// Marking the token paid has to happen before the success redirect, since only then does
		// the completion succeed.
		App.server.paidPaypalTokens.add(token);
		shadowOf(webView(root)).getWebViewClient().shouldOverrideUrlLoading(webView(root),
				"https://h/paypal/payments/success?token=" + token + "&PayerID=P9");
		// The completion carries the paid token (the stand-in answers it only then) and leads back.
		App.waitFor(() -> activity.navigator.controller == welcome);
		assertEquals(token, screen.session.json.getString("paypal_token"));

		// An answer from a message room takes the app back to its first screen.
		PaymentScreen again = (PaymentScreen) App.show(activity, "Payment");
		// Feeds the screen a completed-payment response directly, with no network involved, to
		// test only how it reacts to message_room_id.
		again.onResponse(new ResponseEvent("payments/complete", true, new JSONObject().put("message_room_id", 5)));
		assertSame(welcome, activity.navigator.controller);
	}
}
