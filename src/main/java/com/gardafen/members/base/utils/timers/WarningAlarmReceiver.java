/*
 * Turns the session warning alarm into a run of WarningTimerAlarmService, which on API 26+ calls
 * startForeground as a foreground start requires; while ActivityBase.isPaused is set the alarm is
 * ignored and no warning is shown.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.ActivityBase;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class WarningAlarmReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ActivityBase.isPaused) {
			return;
		}

		Intent serviceIntent = new Intent(context, WarningTimerAlarmService.class);

		// API 26 and up use startForegroundService; older versions use startWakefulService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			startWakefulService(context, serviceIntent);
		}
	}
}
