/*
 * Turns the logout alarm into a run of LogoutTimerAlarmService, whose onHandleIntent ends with
 * completeWakefulIntent to release the wake lock that startWakefulService holds on older versions;
 * while ActivityBase.isPaused is set the alarm is dropped and nothing runs.
 */
package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.ActivityBase;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class LogoutAlarmReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ActivityBase.isPaused) {
			return;
		}

		Intent serviceIntent = new Intent(context, LogoutTimerAlarmService.class);

		// From API 26 the service is started with startForegroundService; older versions go
		// through startWakefulService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			startWakefulService(context, serviceIntent);
		}
	}
}
