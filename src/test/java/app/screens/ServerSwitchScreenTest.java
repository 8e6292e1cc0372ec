/*
 * Checks that the server switch action stores a new base URL, saves it as a preference, resets the
 * screen retrieval time, marks startup as not ready and refreshes the current-server field. These
 * are process-wide statics and preferences, so the test saves them first. It restores them in a
 * finally block so that later tests in the same JVM still reach the test server, even when an
 * assertion fails.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.ApiClient;
import app.ui.AppStartup;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ServerSwitchScreenTest {
	@Test
	public void switchingStoresTheNewServerAndRefreshesTheScreen() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ServerSwitch");
		ServerSwitchScreen screen = (ServerSwitchScreen) activity.navigator.controller;
		String server = ApiClient.baseUrl;
		AppStartup.AppStartupStatus status = GardafenSdk.analyticsConfig.value;
		assertEquals("Current Server:\n" + server, FormField.getFieldByName(screen.formScreen.fields, "currentServer").title);
		try {
			switchServer(activity, screen);
		} finally {
			ApiClient.baseUrl = server;
			GardafenSdk.setStringPreference("pref_server", server);
			GardafenSdk.analyticsConfig.value = status;
		}
	}

	private static void switchServer(MainActivity activity, ServerSwitchScreen screen) {
		screen.handleAction(screen.formScreen.footerFields.get(0).action, screen.formScreen.footerFields.get(0));
		assertEquals("https://mobile-api-qa1.vendor.example/", ApiClient.baseUrl);
		assertEquals(ApiClient.baseUrl, GardafenSdk.getStringPreference("pref_server", null));
		// The value -1 differs from the default of 0 passed here, so this assertion only passes if
		// the switch wrote the preference.
		assertEquals(-1L, GardafenSdk.getLongPreference("pref_last_screens_logged_in__retrieval", 0));
		assertEquals(AppStartup.AppStartupStatus.APP_STARTUP_STATUS_NOT_READY, GardafenSdk.analyticsConfig.value);
		// The field is read from the navigator's current controller, because the refresh may put a
		// new screen instance in place.
		assertEquals("Current Server:\nhttps://mobile-api-qa1.vendor.example/",
				FormField.getFieldByName(activity.navigator.controller.formScreen.fields, "currentServer").title);
	}
}
