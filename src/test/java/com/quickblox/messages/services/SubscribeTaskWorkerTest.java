/*
 * Runs the push-subscription worker through WorkManager against the test server. It checks that
 * subscribe and unsubscribe requests reach the server, including those triggered by signing in and
 * out. The setup starts the app, gives the messaging token a fixed value and marks the active
 * network as validated, which meets the worker's connectivity constraint. runAll alternates looper
 * idling with real sleeps until every work item tagged with the worker's class name has finished,
 * because the worker's start delay runs on the wall clock.
 */
package com.quickblox.messages.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.UserData;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.List;

import app.ui.FieldView;
import testing.App;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTaskWorkerTest {
	/**
	 * The application context, set before each test; WorkManager and the system services are
	 * looked up from it.
	 */
	private Context context;

	@Before
	public void startWorkManager() {
		App.start();
		context = RuntimeEnvironment.getApplication();
		// The server's subscriptions are later compared against this token.
		FirebaseInstanceId.getInstance().setToken("tok");
		// The worker waits for a connected network, which WorkManager takes to be validated.
		ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
	}

	/** Runs the main looper until the worker has run, once its 3 s delay has passed (WorkManager reads the wall clock). */
	private void runAll() throws Exception {
		WorkManager workManager = WorkManager.getInstance(context);
		// At most 200 rounds, each of 500 ms of looper time plus 100 ms of real sleep, so about 20
		// s of wall time pass before the test fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// An empty list of tagged work also passes allMatch, so the loop returns at once when
			// nothing is queued.
			if (workManager.getWorkInfosByTag(SubscribeTaskWorker.class.getName()).get().stream().allMatch(w -> w.getState().isFinished())) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("the worker did not run");
	}

	@Test
	public void theWorkerSubscribesUnsubscribesAndSkipsUnknownTasks() throws Exception {
		SubscribeService.subscribeToPushes(context);
		runAll();
		// The subscriptions hold exactly the token set in the setup.
		assertEquals(List.of("tok"), App.server.pushSubscriptions);
		SubscribeService.unSubscribeFromPushes(context);
		runAll();
		assertTrue(App.server.pushSubscriptions.isEmpty());

		// Counts the subscription requests made so far; the calls below must add none.
		long calls = App.server.requests.stream().filter(r -> r.contains("push/subscriptions")).count();
		SubscribeTaskWorker.s(context, "extraOtherTask");
		SubscribeTaskWorker.s(context, null);
		runAll();
		// The request count is unchanged, and every tagged work item ended SUCCEEDED.
		assertEquals(calls, App.server.requests.stream().filter(r -> r.contains("push/subscriptions")).count());
		assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(SubscribeTaskWorker.class.getName()).get()
				.stream().allMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
	}

	@Test
	public void signingInSubscribesToPushesAndSigningOutUnsubscribes() throws Exception {
		MainActivity activity = MainActivity.activeInstance;
		// Opens the sign-in screen and fills its fields by key before pressing the login button.
		activity.navigator.openScreen(false, false, "SignIn");
		((FieldView) activity.navigator.controller.fieldViews.get("username")).setFieldValue("ann");
		((FieldView) activity.navigator.controller.fieldViews.get("password")).setFieldValue("secret");
		UserData before = GardafenSdk.currentUser;
		activity.navigator.controller.fieldViews.get("loginButton").performClick();
		// Sign-in replaces the current user object, so the wait ends on a change of reference.
		App.waitFor(() -> GardafenSdk.currentUser != before);
		runAll();
		assertEquals(List.of("tok"), App.server.pushSubscriptions);
		UserData.logOutBackgroundTasks();
		runAll();
		assertTrue(App.server.pushSubscriptions.isEmpty());
		// Removing the token under its lock leaves the shared server state without it for the
		// tests that follow.
		synchronized (App.server.pushTokens) {
			App.server.pushTokens.remove("tok");
		}
	}
}
