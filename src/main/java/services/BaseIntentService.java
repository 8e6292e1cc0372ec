/*
 * Gives every background service subclass a common first step in onHandleIntent: it logs the
 * intent, then moves the service to the foreground on API 26 and later. Subclasses get this only
 * if they call super.onHandleIntent before their own work.
 */
package services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import app.ui.AppUtils;
import app.ui.TdLog;

/**
 * The base of the app's background services. Their receivers start them with
 * startForegroundService from API 26, so each goes to the foreground (id 3) before its work.
 */
public abstract class BaseIntentService extends IntentService {

	public BaseIntentService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TdLog.logInfo(this, "onHandleIntent: " + intent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The notification id 3 and the user-session channel are fixed here, so every subclass
			// shows under the same notification.
			startForeground(3, AppUtils.buildForegroundNotification(getApplicationContext(), "NOTIFICATION_CHANNEL_ID_USER_SESSION"));
		}
	}
}
