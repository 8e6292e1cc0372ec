/*
 * Tests the AppInit blocking screen, which watches GardafenSdk.analyticsConfig for startup status
 * values. It shows a wait message, an error with a Try Again button, or an offline message. Each
 * test installs a fresh ui.AnalyticsConfig and then drives the status either with setValue or
 * through the network. A retry or a reconnect starts the app again. Success ends on Welcome, with
 * the init status and the locale saved as preferences.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.ui.AppStartup.AppStartupStatus;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BlockingViewControllerTest {
	@Test
	public void anErrorOffersRetryWhichStartsTheAppAgainUntilTheFirstScreen() {
		MainActivity activity = App.start();
		// The config is replaced before the screen opens, so the screen watches a status holder
		// that only this test sets.
		GardafenSdk.analyticsConfig = new ui.AnalyticsConfig();
		activity.navigator.openScreen(false, false, "AppInit");
		BlockingViewController screen = (BlockingViewController) activity.navigator.controller;
		TextView status = (TextView) screen.fieldViews.get("statusMessage");
		View retry = screen.fieldViews.get("retryButton");
		assertEquals("Please wait while the application is initializing...", status.getText().toString());
		// INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
		assertEquals(View.INVISIBLE, retry.getVisibility());

		GardafenSdk.analyticsConfig.setValue(AppStartupStatus.APP_STARTUP_STATUS_ERROR);
		// Status changes reach the screen through the main looper, so the looper is drained before
		// the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals("Try Again", ((TextView) retry).getText().toString());
		assertEquals(View.INVISIBLE, screen.fieldViews.get("spinner").getVisibility());
		assertTrue(status.getText().toString().startsWith("There has been an error initializing application."));

		retry.performClick();
		// The click swaps the spinner and the button at once; the restart itself runs later.
		assertEquals(View.VISIBLE, screen.fieldViews.get("spinner").getVisibility());
		assertEquals(View.INVISIBLE, retry.getVisibility());
		// Advancing the clock by one second lets restart steps posted with a delay run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		App.waitFor(() -> "Welcome".equals(activity.navigator.controller.formScreen.name));
		// A finished start records true for pref_app_init_status and "en_us" for
		// pref_app_init_locale.
		assertTrue(GardafenSdk.getBooleanPreference("pref_app_init_status", false));
		assertEquals("en_us", GardafenSdk.getStringPreference("pref_app_init_locale", null));
	}

	@Test
	public void theAppStartsOnTheBlockingScreenWhichRetriesAFailedLoad() {
		App.start();
		GardafenSdk.analyticsConfig = new ui.AnalyticsConfig();
		// Pointing the client at "/down" makes the first load fail, so the activity built next
		// stays on the blocking screen and offers retry.
		api.ApiClient.baseUrl = App.server.url() + "/down";
		MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		BlockingViewController screen = (BlockingViewController) activity.navigator.controller;
		View retry = screen.fieldViews.get("retryButton");
		App.waitFor(() -> retry.getVisibility() == View.VISIBLE);
		// The failure is shown on the blocking screen itself, not in a dialog.
		assertEquals(null, org.robolectric.shadows.ShadowDialog.getLatestDialog());
		// The base URL is restored before the click so that the retry's load succeeds.
		api.ApiClient.baseUrl = App.server.url();
		retry.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		App.waitFor(() -> "Welcome".equals(activity.navigator.controller.formScreen.name));
		// Welcome replaces the blocking screen instead of stacking on it, so there is nothing to
		// go back to.
		assertFalse(activity.navigator.canGoBack());
	}

	@Test
	public void offlineWaitsForTheNetworkThenStartsOnce() {
		MainActivity activity = App.start();
		GardafenSdk.analyticsConfig = new ui.AnalyticsConfig();
		activity.navigator.openScreen(false, false, "AppInit");
		BlockingViewController screen = (BlockingViewController) activity.navigator.controller;
		GardafenSdk.analyticsConfig.setValue(AppStartupStatus.APP_STARTUP_STATUS_NO_CONNECTION);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((TextView) screen.fieldViews.get("statusMessage")).getText().toString().startsWith("The Internet connection appears to be offline."));
		// Counts screen loads so far. The final check then proves that the two broadcasts caused
		// exactly one new load.
		long loads = App.server.requests.stream().filter("GET /screens"::equals).count();
		// Two connectivity broadcasts in a row still lead to a single start.
		activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, screen.fieldViews.get("spinner").getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		App.waitFor(() -> "Welcome".equals(activity.navigator.controller.formScreen.name));
		assertEquals(loads + 1, App.server.requests.stream().filter("GET /screens"::equals).count());
	}
}
