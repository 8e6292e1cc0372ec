/*
 * Builds MainActivity through App.start and collects the visible texts of its window. It prints
 * them under the shown screen's name, then checks three things: the welcome text is among them,
 * the SDK's bold typeface was set during start-up, and ApiClient.baseUrl still equals the server
 * url that App.start set.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testing.App;

/**
 * The start: MainActivity under Robolectric against the server stand-in; prints what the first
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void showsTheFirstServedScreen() {
		MainActivity activity = App.start();
		List<String> shown = App.texts(activity.getWindow().getDecorView());
		System.out.println("First screen \"" + activity.navigator.controller.formScreen.name + "\" shows:");
		for (String text : shown) {
			System.out.println("  " + text);
		}
		assertTrue(shown.contains("Welcome to your care team"));
		assertNotNull(GardafenSdk.typefaceBold);
		assertEquals(App.server.url(), api.ApiClient.baseUrl);
	}
}
