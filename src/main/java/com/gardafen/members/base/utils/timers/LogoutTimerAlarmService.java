/*
 * Ends the user session when the logout alarm fires. After refreshing GardafenSdk.eventBus it may
 * post a "session ended" notification. It then hands the logout to the running activity through
 * the local "logout_timer_intent" broadcast or, when there is no activity, runs
 * UserData.logOutBackgroundTasks itself. completeWakefulIntent comes last so the wake lock from
 * LogoutAlarmReceiver is held until all of this is done.
 */
package com.gardafen.members.base.utils.timers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.UserData;

import form.StringResIds;

import services.BaseIntentService;

public class LogoutTimerAlarmService extends BaseIntentService {

	public LogoutTimerAlarmService() {
		super("LogoutTimerAlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		GardafenSdk.eventBus.update();

		// The notice is posted only for an app in the background with a logged-in user who has
		// biometrics off.
		if (!MainActivity.isInForeground && GardafenSdk.currentUser != null && !GardafenSdk.currentUser.hasBiometricsEnabled()) {
			String title = getString(StringResIds.appName);
			String content = GardafenSdk.baseHelper.getLocalizedString("Your session ended");
			Notification notification = GardafenSdk.baseHelper.createNotification(title, content, this,
					GardafenSdk.baseHelper.getMainActivityClass(), null, false, "NOTIFICATION_CHANNEL_ID_USER_SESSION");

			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// WarningTimerAlarmService also uses id 2, so this notice replaces the earlier warning
			// instead of adding a second one.
			notificationManager.notify(2, notification);
		}

		if (MainActivity.currentActivity != null) {
			Intent logoutIntent = new Intent("logout_timer_intent");
			LocalBroadcastManager.getInstance(this).sendBroadcast(logoutIntent);
		} else {
			if (GardafenSdk.currentUser != null && !GardafenSdk.currentUser.hasBiometricsEnabled()) {
				UserData.logOutBackgroundTasks();
			}
		}

		WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}
}
