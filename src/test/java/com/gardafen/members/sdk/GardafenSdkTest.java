/*
 * Checks the SDK's static state: preferences that need their store, tracking hits with their
 * custom dimensions, sending of queued hits when the app goes to the background, typefaces loaded
 * once, and helpers that must answer before the app has started. Hits are read back from the test
 * server's request list in order, so a test counts the requests before acting and indexes from
 * there.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import testing.App;
import ui.ActionTrigger;

@RunWith(RobolectricTestRunner.class)
public class GardafenSdkTest {

	@Test
	public void preferencesNeedTheStoreToBeSet() {
		SharedPreferences prefs = GardafenSdk.sharedPreferences;
		SharedPreferences.Editor editor = GardafenSdk.preferencesEditor;
		// With the store and editor nulled, a write is dropped and a read returns the default.
		GardafenSdk.sharedPreferences = null;
		GardafenSdk.preferencesEditor = null;
		GardafenSdk.setStringPreference("k", "v");
		assertEquals("d", GardafenSdk.getStringPreference("k", "d"));
		App.start();
		GardafenSdk.setBooleanPreference("b", true);
		assertTrue(GardafenSdk.getBooleanPreference("b", false));
		GardafenSdk.removePreference("b");
		assertFalse(GardafenSdk.getBooleanPreference("b", false));
	}

	@Test
	public void screensAndEventsAreTrackedWithTheirDimensions() throws Exception {
		App.start();
		// The US locale keeps the decimal point in font_size_1.00.
		Locale.setDefault(Locale.US);
		GardafenSdk.fontSizeScale = 2.625f;
		// Equal font scale and density give font_size_1.00, and the root flag adds ", root".
		GardafenSdk.displayDensity = 2.625f;
		GardafenSdk.rootDetected = true;
		assertEquals("font_size_1.00, root", GardafenSdk.buildDimensionsString());
		GardafenSdk.rootDetected = false;

		GardafenSdk.trackScreen("Home");
		GardafenSdk.flushTracker();
		String hit = App.server.requests.get(App.server.requests.size() - 1);
		assertTrue(hit, hit.startsWith("GET /piwik/piwik.php?"));
		assertTrue(hit, hit.contains("dimension2=android&dimension3=font_size_1.00&dimension4=" + GardafenSdk.appContext.getPackageName()));
		assertTrue(hit, hit.contains("url=Home"));
		assertEquals(16, GardafenSdk.getVisitorId().length());

		int served = App.server.requests.size();
		FieldAction action = new FieldAction();
		action.data = new JSONObject("{\"other\":{}}");
		// An action whose data holds only "other" sends no hit: after it, exactly two hits follow,
		// the screen load and the button tap.
		GardafenSdk.trackActionEvent(action, ActionTrigger.TAP, null);
		// The served screen tracks its load with its field's value, and a tap on its button the button's action.
		MainActivity.activeInstance.navigator.openScreen(false, false, "Tracked");
		// The second field of the Tracked screen is the button whose tap is tracked.
		FormField done = MainActivity.activeInstance.navigator.controller.formScreen.fields.get(1);
		done.clickActionListener.onClick(done);
		GardafenSdk.flushTracker();
		assertEquals(served + 2, App.server.requests.size());
		hit = App.server.requests.get(served);
		assertTrue(hit, hit.contains("dimension5=Gold&e_c=screen&e_a=shown&e_n=Tracked"));
		hit = App.server.requests.get(served + 1);
		assertTrue(hit, hit.contains("dimension5=Gold&dimension7=v&e_c=c&e_a=a&e_n=l"));
	}

	@Test
	public void goingToTheBackgroundSendsTheQueuedHits() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "Tracked");
		// Pausing and stopping the activity must send the queued screen hit without an explicit
		// flush.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
		App.waitFor(() -> App.server.requests.stream().anyMatch(hit -> hit.contains("e_a=shown&e_n=Tracked")));
	}

	@Test
	public void typefacesLoadOnce() {
		App.start();
		Typeface bold = GardafenSdk.typefaceBold;
		GardafenSdk.loadTypefaces();
		// Reloading keeps the same bold typeface instance.
		assertSame(bold, GardafenSdk.typefaceBold);
		assertTrue(GardafenSdk.typefaceRegular != null && GardafenSdk.typefaceLightItalic != null && GardafenSdk.typefaceBoldItalic != null);
	}

	@Test
	public void stateHelpersWorkBeforeAndAfterTheStart() throws Exception {
		// The cached dimension is zeroed by reflection, so the test sees it as it is before any
		// start.
		java.lang.reflect.Field cached = GardafenSdk.class.getDeclaredField("cachedDimensionSize");
		cached.setAccessible(true);
		cached.setInt(null, 0);
		Context context = GardafenSdk.appContext;
		// With no context, the voice assistant check answers false instead of failing.
		GardafenSdk.appContext = null;
		assertFalse(GardafenSdk.isVoiceAssistantEnabled());
		GardafenSdk.appContext = context;
		MainActivity.currentActivity = null;
		// With no current activity the cached dimension stays 0, yet refreshDimensions still
		// returns true.
		assertEquals(0, GardafenSdk.getCachedDimension());
		assertTrue(GardafenSdk.refreshDimensions());
		App.start();
		// After the start, the cached dimension equals default_size in pixels.
		assertEquals(MainActivity.currentActivity.getResources().getDimensionPixelSize(form.R.dimen.default_size), GardafenSdk.getCachedDimension());
		GardafenSdk first = GardafenSdk.getInstance();
		GardafenSdk second = new GardafenSdk();
		assertNotSame(first, second);
		// getInstance returns the most recently constructed instance.
		assertSame(second, GardafenSdk.getInstance());
	}
}
