/*
 * Runs the polling loop on one worker thread, which onStartCommand starts and onDestroy
 * interrupts. The loop always ends by calling stopSelf, which destroys the service. The
 * consultation id, start time, time limit and failure coefficient are read once per worker, while
 * the delay is reread on each pass.
 */
package com.gardafen.members.sdk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;

import org.json.JSONObject;

import app.ui.TdLog;

/**
 * Polls the status of the consultation of a video visit (pref_consult_id) and broadcasts each
 * answer as "consult_status_intent" (status_text, consultation_id, consult_status). It asks every
 * pref_polling_config_foreground_delay seconds while the app is in front, every
 * ..._background_delay seconds otherwise, that times the failure coefficient after a failed
 * answer, and stops when the consultation is completed or cancelled or after pref_polling_max_time
 * minutes from pref_waiting_room_polling_start.
 */
public class WaitingRoomPollingService extends Service {
	public static final String ACTION = "consult_status_intent";
	private Thread worker;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start while the worker is alive is ignored, so at most one loop polls at a
		// time.
		if (worker == null || !worker.isAlive()) {
			worker = new Thread(this::poll, "WaitingRoomPolling");
			worker.start();
		}
		// Not sticky: if the process is killed, the service is not recreated to resume polling.
		return START_NOT_STICKY;
	}

	private void poll() {
		// Without a stored id, the loop never runs and the service stops at once.
		long consultId = GardafenSdk.getLongPreference("pref_consult_id", -1);
		long start = GardafenSdk.getLongPreference("pref_waiting_room_polling_start", System.currentTimeMillis());
		// Converts minutes to milliseconds: the default 120 gives 7,200,000 ms.
		long maxTime = GardafenSdk.getLongPreference("pref_polling_max_time", 120) * 60_000L;
		float failureCoeff = GardafenSdk.getFloatPreference("pref_polling_config_failure_coeff", 3);
		try {
			while (consultId != -1 && System.currentTimeMillis() - start < maxTime) {
				// Read on each pass, so moving between foreground and background changes the next
				// wait. The default 20 gives 20,000 ms, and a failed answer with the default
				// coefficient 3 waits 60,000 ms.
				long delay = GardafenSdk.getLongPreference(MainActivity.isInForeground
						? "pref_polling_config_foreground_delay" : "pref_polling_config_background_delay", 20) * 1000L;
				JSONObject answer = GardafenSdk.apiClientInstance.getConsultStatus(String.valueOf(consultId));
				if (answer == null) {
					Thread.sleep((long) (delay * failureCoeff));
					continue;
				}
				String status = answer.optString("status");
				Intent update = new Intent(ACTION);
				update.putExtra("status_text", answer.optString("status_text", status));
				update.putExtra("consultation_id", (int) consultId);
				update.putExtra("consult_status", status);
				LocalBroadcastManager.getInstance(this).sendBroadcast(update);
				// The match ignores case, and the final status has already been broadcast before
				// the loop stops.
				if (status.equalsIgnoreCase("Completed") || status.equalsIgnoreCase("Cancelled")) {
					break;
				}
				Thread.sleep(delay);
			}
		} catch (InterruptedException e) {
			TdLog.logInfo(this, "consult status polling stopped");
		}
		stopSelf();
	}

	@Override
	public void onDestroy() {
		if (worker != null) {
			worker.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
