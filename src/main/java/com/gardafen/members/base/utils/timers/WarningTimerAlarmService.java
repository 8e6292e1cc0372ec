/*
 * Warns the user that the session is about to end. On API 26+ it first calls startForeground with
 * id 3, answering the foreground start made by WarningAlarmReceiver. It then broadcasts
 * "warning_timer_intent" locally for any listening screen, and posts a warning notification when
 * the app is in the background. completeWakefulIntent releases the receiver's wake lock last.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;

import form.StringResIds;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import services.BaseIntentService;

import app.ui.AppUtils;

public class WarningTimerAlarmService extends BaseIntentService {

	public WarningTimerAlarmService() {
		super("WarningTimerAlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(3, AppUtils.buildForegroundNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION"));
		}

		Intent warningIntent = new Intent("warning_timer_intent");
		LocalBroadcastManager.getInstance(this).sendBroadcast(warningIntent);

		// The notification goes out only when the app is in the background, an activity still
		// exists, a user is logged in and biometrics are off.
		if (!MainActivity.isInForeground && GardafenSdk.currentUser != null && !GardafenSdk.currentUser.hasBiometricsEnabled() && MainActivity.currentActivity != null) {
			// The stated end time is one minute from now, so at 14:30 the "h:mm a" pattern gives
			// "2:31 PM" in an English locale.
			DateTime endDateTime = new DateTime(System.currentTimeMillis()).plusMinutes(1);
			DateTimeFormatter fmt = DateTimeFormat.forPattern("h:mm a");
			String title = getString(StringResIds.appName);
			String end = endDateTime.toString(fmt);
			// The app name and the end time fill the "%s" of the text; an override's "%1$@" and "%2$@"
			// placeholders get them too, the app name first and the end time second.
			String content = GardafenSdk.baseHelper.getLocalizedString("Your %s session will end at %s", title, end);
			content = content.replace("%1$@", title);
			content = content.replace("%2$@", end);

			Notification notification = GardafenSdk.baseHelper.createNotification(title, content, this,
					GardafenSdk.baseHelper.getMainActivityClass(), null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Id 2 is shared with LogoutTimerAlarmService's notice, so the later of the two
			// replaces this one.
			notificationManager.notify(2, notification);
		}

		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
