package com.gardafen.members.sdk;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities: tracks whether one of them is paused.
 */
public class ActivityBase extends AppCompatActivity {
	public static boolean isPaused;

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
	}

	@Override
	protected void onPause() {
		isPaused = true;
		super.onPause();
	}
}
