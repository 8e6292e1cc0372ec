/*
 * Checks the inactivity timers. A user interaction in the started app schedules a warning alarm
 * and a later logout alarm, and each alarm's receiver starts its service. The services sign out or
 * warn depending on whether the app is in the foreground and, in the background, whether the user
 * has biometrics on. Tests set static state such as the paused and foreground flags directly and
 * read the background notice as notification 2. Services are built with Robolectric, and their
 * onHandleIntent is called directly instead of through a started service.
 */
package com.gardafen.members.base.utils.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.UserData;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class SessionTimerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets a signed-in user with the given biometrics flag and pushes the change through the event
	 * bus.
	 */
	private static void signIn(boolean biometrics) throws Exception {
		GardafenSdk.eventBus.setUserData(new UserData(new JSONObject().put("user_data", "u1").put("biometrics_enabled", biometrics)));
		GardafenSdk.eventBus.update();
	}

	/** Fires the scheduled alarm of the receiver and returns the service intent that it started. */
	private Intent fireAlarm(Class<?> receiver) throws Exception {
		// Matches an alarm by the class its pending intent targets; sending it and idling delivers
		// the broadcast, and the service its receiver started is read back. Throws when no alarm
		// targets the receiver.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				alarm.operation.send();
				shadowOf(Looper.getMainLooper()).idle();
				return shadowOf(app).getNextStartedService();
			}
		}
		throw new AssertionError("no alarm for " + receiver);
	}

	private static Notification notice() {
		return shadowOf(GardafenSdk.appContext.getSystemService(NotificationManager.class)).getNotification(2);
	}

	@Test
	public void aTouchSetsTheAlarmsAndTheLogoutAlarmSignsOutInTheOpenApp() throws Exception {
		MainActivity activity = App.start();
		signIn(false);
		long now = System.currentTimeMillis();
		activity.onUserInteraction();
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		assertEquals(2, alarms.getScheduledAlarms().size());
		// The logout alarm is the later of the two: with now at 0, it must fall between 900000 and
		// 905000 ms.
		long logoutAt = alarms.getScheduledAlarms().stream().mapToLong(ShadowAlarmManager.ScheduledAlarm::getTriggerAtMs).max().getAsLong();
		assertTrue(logoutAt - now >= 15 * 60000L && logoutAt - now < 15 * 60000L + 5000);

		Intent start = fireAlarm(LogoutAlarmReceiver.class);
		assertEquals(LogoutTimerAlarmService.class.getName(), start.getComponent().getClassName());
		// The test delivers the intent itself instead of relying on a service start.
		Robolectric.buildService(LogoutTimerAlarmService.class, start).create().get().onHandleIntent(start);
		App.waitFor(() -> GardafenSdk.currentUser == null);
		assertNull(notice());
		// Signing out in the open app returns the navigator to the first screen and posts no
		// background notice.
		assertEquals(GardafenSdk.eventBus.firstScreenName(), activity.navigator.controller.formScreen.name);
	}

	@Test
	public void theWarningAlarmGoesToTheForegroundAndWarnsTheOpenApp() throws Exception {
		MainActivity activity = App.start();
		signIn(false);
		activity.onUserInteraction();
		Intent start = fireAlarm(WarningAlarmReceiver.class);
		WarningTimerAlarmService service = Robolectric.buildService(WarningTimerAlarmService.class, start).create().get();
		service.onHandleIntent(start);
		// The warning service goes to the foreground with notification 3, and the open app shows
		// an alert dialog instead of notice 2.
		assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertNull(notice());
	}

	@Test
	public void whileTheTimersArePausedTheAlarmsStartNothing() {
		// Both receivers run while paused; the flag is reset before asserting, so a failure can't
		// leave it set for later tests.
		ActivityBase.isPaused = true;
		new LogoutAlarmReceiver().onReceive(app, new Intent());
		new WarningAlarmReceiver().onReceive(app, new Intent());
		ActivityBase.isPaused = false;
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void inTheBackgroundOnlyAUserWithoutBiometricsIsSignedOutWithANotice() throws Exception {
		App.start();
		MainActivity.isInForeground = false;
		// No foreground and no current activity make the service take its background path.
		MainActivity.currentActivity = null;
		signIn(true);
		// With biometrics on, the user stays signed in and no notice is posted.
		Robolectric.buildService(LogoutTimerAlarmService.class).create().get().onHandleIntent(new Intent());
		assertNotNull(GardafenSdk.currentUser);
		assertNull(notice());

		signIn(false);
		// Without biometrics, the user is signed out and told on the user-session channel.
		Robolectric.buildService(LogoutTimerAlarmService.class).create().get().onHandleIntent(new Intent());
		assertNull(GardafenSdk.currentUser);
		assertEquals("Your session ended", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("NOTIFICATION_CHANNEL_ID_USER_SESSION", notice().getChannelId());
	}

	@Test
	public void theBackgroundWarningFillsTheOverriddenTextWithTheAppNameAndEndTime() throws Exception {
		MainActivity activity = App.start();
		MainActivity.isInForeground = false;
		signIn(false);
		String appName = activity.getString(form.R.string.app_name);
		assertWarningReads("Your " + appName + " session will end at ");

		// The override uses %1$@ and %2$@ placeholders, and the warning must still read the same,
		// with the app name and end time filled in.
		GardafenSdk.stringOverrides.put("Your %s session will end at %s", "Your %1$@ session will end at %2$@");
		assertWarningReads("Your " + appName + " session will end at ");
		GardafenSdk.stringOverrides.remove("Your %s session will end at %s");
	}

	private void assertWarningReads(String start) {
		// The end time one minute ahead is read both before and after the service runs, so a
		// minute rolling over during the run still matches.
		String before = new DateTime().plusMinutes(1).toString(DateTimeFormat.forPattern("h:mm a"));
		Robolectric.buildService(WarningTimerAlarmService.class).create().get().onHandleIntent(new Intent());
		String after = new DateTime().plusMinutes(1).toString(DateTimeFormat.forPattern("h:mm a"));
		String text = notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.equals(start + before) || text.equals(start + after));
	}
}
