package com.gardafen.members.base.utils.timers;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gardafen.members.sdk.ActivityBase;

import d1.a_2;

public class LogoutAlarmReceiver extends a_2 {
	@Override
	public void onReceive(Context context, Intent intent) {
		// While ActivityBase.isPaused is set the alarm is dropped and the logout service never
		// starts.
		if (ActivityBase.isPaused) {
			return;
		}

		Intent serviceIntent = new Intent(context, LogoutTimerAlarmService.class);

		// From API 26 the service is started with startForegroundService; older versions go
		// through a_2.c.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(serviceIntent);
		} else {
			a_2.c(context, serviceIntent);
		}
	}
}
