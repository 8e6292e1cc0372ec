/*
 * Exercises the base helper the SDK exposes after the app starts: its default hooks, notifications
 * and their channels, localized strings with overrides, analytics hits, location updates and push
 * registration. Requests land in the test server's lists, which the tests read after flushing or
 * waiting. Tests that change static user, tracker or token state set it back at the end.
 */
package com.gardafen.members.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.gardafen.members.sdk.data.UserData;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class BaseSdkHelperTest {
	private MainActivity activity;
	private BaseSdkHelper helper;

	@Before
	public void setUp() {
		// The helper is read only after the app has started.
		activity = App.start();
		helper = GardafenSdk.baseHelper;
	}

	@Test
	public void defaultHooksAndUserInfo() {
		// With no signed-in user, the helper is disabled and returns an empty user id.
		GardafenSdk.currentUser = null;
		assertFalse(helper.isEnabled());
		assertNull(helper.parseIntent(new Intent()));
		assertSame(MainActivity.class, helper.getMainActivityClass());
		assertEquals("", helper.getUserId());
	}

	@Test
	public void notificationsOpenTheGivenActivity() throws Exception {
		// The notice gets category alarm and the given channel, and its content intent opens the
		// given activity and is immutable.
		Notification n = helper.createNotification("T", "C", activity, MainActivity.class, null, false, "ch");
		assertEquals("alarm", n.category);
		assertEquals("ch", n.getChannelId());
		ShadowPendingIntent intent = shadowOf(n.contentIntent);
		assertEquals(MainActivity.class.getName(), intent.getSavedIntent().getComponent().getClassName());
		assertTrue((intent.getFlags() & android.app.PendingIntent.FLAG_IMMUTABLE) != 0);
		// A ringing notice without a channel carries the raw phone_ring sound itself.
		Notification ringing = helper.createNotification("T", "C", activity, MainActivity.class, null, true, null);
		assertEquals(Uri.parse("android.resource://" + activity.getPackageName() + "/raw/phone_ring"), ringing.sound);
		// On a channel, the channel's sound is the one played.
		helper.createNotification("T", "C", activity, MainActivity.class, null, true, "ring");
		android.app.NotificationManager manager = activity.getSystemService(android.app.NotificationManager.class);
		// The ring channel gets the same sound URI, while the ch channel, created without ringing,
		// doesn't.
		assertEquals(ringing.sound, manager.getNotificationChannel("ring").getSound());
		assertFalse(ringing.sound.equals(manager.getNotificationChannel("ch").getSound()));
		// The raw sound resource exists and isn't empty.
		assertTrue(activity.getResources().openRawResource(form.R.raw.phone_ring).read() != -1);
	}

	@Test
	public void localizedStringsFormatAndOverride() {
		// Arguments fill the format, an override replaces the whole text by its key, and a format
		// given no arguments comes back as is.
		assertEquals("welcome, Ann", helper.getLocalizedString("welcome, %1$s", "Ann"));
		GardafenSdk.stringOverrides.put("Hi", "Hola");
		assertEquals("Hola", helper.getLocalizedString("Hi"));
		GardafenSdk.stringOverrides.remove("Hi");
		assertEquals("%1$s", helper.getLocalizedString("%1$s"));
	}

	@Test
	public void analyticsEventsGoToPiwikAndTheSessionTracker() {
		List<HashMap<String, String>> tracked = new ArrayList<>();
		// The tracker is cleared before flushing, so only this event is recorded.
		UserSession.setTracker(tracked::add);
		helper.trackAnalyticsEvent("e", "c", "l", true);
		UserSession.setTracker(null);
		GardafenSdk.flushTracker();
		String hit = App.server.requests.get(App.server.requests.size() - 1);
		// The arguments map to event fields: "e" becomes the action, "c" the category and "l" the
		// name, giving e_c=c&e_a=e&e_n=l.
		assertTrue(hit, hit.contains("e_c=c&e_a=e&e_n=l"));
		assertEquals("event", tracked.get(0).get("type"));
		assertEquals("e", tracked.get(0).get("name"));
	}

	@Test
	public void locationUpdatesKeepTheNewestFix() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.7);
		fix.setTime(1000);
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		// Starting updates picks up the last known GPS location.
		helper.requestLocationUpdates();
		assertEquals(40.7, helper.locationTracker.getLastLocation().getLatitude(), 0.001);
		Location next = new Location(LocationManager.NETWORK_PROVIDER);
		next.setLatitude(41.2);
		// An update replaces the kept location with that same object.
		helper.updateLocation(next);
		assertSame(next, helper.locationTracker.getLastLocation());
	}

	@Test
	public void pushRegistrationNeedsATokenAndAUser() throws Exception {
		GardafenSdk.currentUser = new UserData(new JSONObject("{\"member_id\":7}"));
		FirebaseInstanceId.getInstance().setToken(null);
		// Without a token nothing is sent; with a token and a user, "tok" alone reaches the
		// server.
		helper.registerDeviceForPush();
		FirebaseInstanceId.getInstance().setToken("tok");
		helper.registerDeviceForPush();
		App.waitFor(() -> !App.server.pushTokens.isEmpty());
		assertEquals("[tok]", App.server.pushTokens.toString());
		// Token and user are cleared for the tests that follow.
		FirebaseInstanceId.getInstance().setToken(null);
		GardafenSdk.currentUser = null;
	}
}
