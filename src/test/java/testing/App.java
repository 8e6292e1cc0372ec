/*
 * Lets tests run the app as a user meets it. start() makes one StubServer per run and points the
 * default preferences and ApiClient.baseUrl at it. It then binds a WorkManager to this test's
 * application, builds MainActivity and pumps the main looper through waitFor until a screen other
 * than a BlockingViewController shows. The other helpers act on that activity or read its view
 * tree depth-first.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/**
 * Starts the app as a user would: the server stand-in on this machine, pref_server pointed at it,
 * then MainActivity, waiting until it shows its first screen.
 */
public final class App {
	/**
	 * Made on the first start and reused after, so every test in a run talks to one server at one
	 * url.
	 */
	public static StubServer server;
	/**
	 * Cached pool backing both WorkManager executors, so queued work runs on its own threads, not
	 * on the main looper.
	 */
	private static final java.util.concurrent.ExecutorService WORK = java.util.concurrent.Executors.newCachedThreadPool();

	private App() {
	}

	public static synchronized MainActivity start() {
		try {
			if (server == null) {
				server = new StubServer(new File("stubs/server"), 0);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		Context context = RuntimeEnvironment.getApplication();
		// Same file and mode as getDefaultSharedPreferences; commit writes synchronously, so the
		// value is stored before the activity is built.
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.edit().putString("pref_server", server.url()).commit();
		// Set too because this static outlives each activity; AppStartTest checks it still equals
		// server.url() after start-up.
		api.ApiClient.baseUrl = server.url();
		com.gardafen.members.sdk.ActivityBase.isPaused = false;
		// WorkManager for this test's application, as the manifest's start-up provider makes it on a device.
		androidx.work.impl.WorkManagerImpl work = androidx.work.impl.WorkManagerImpl.getInstance();
		// Robolectric gives each test a new application, so a WorkManager left from an earlier
		// test is replaced rather than reused.
		if (work == null || work.getApplicationContext() != context) {
			androidx.work.Configuration config = new androidx.work.Configuration.Builder().setExecutor(WORK).setTaskExecutor(WORK).build();
			androidx.work.impl.WorkManagerImpl.setDelegate(new androidx.work.impl.WorkManagerImpl(context, config,
					new androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(WORK), true));
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> activity.navigator.controller != null && !(activity.navigator.controller instanceof app.screens.BlockingViewController));
		return activity;
	}

	/** Turns the spoken-feedback assistant on or off, starting the app first. */
	public static void talkBack(boolean on) {
		org.robolectric.shadows.ShadowAccessibilityManager manager = shadowOf((android.view.accessibility.AccessibilityManager)
				start().getSystemService(Context.ACCESSIBILITY_SERVICE));
		manager.setEnabled(on);
		manager.setTouchExplorationEnabled(on);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// Checked before any idling, so a condition that already holds returns without running the
		// looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Shows the served screen of that name in the activity and hands back its controller. */
	public static screens.ScreenController show(MainActivity activity, String name) {
		screens.ScreenController screen = com.gardafen.members.sdk.data.FormScreen.loadScreenByName(activity, name);
		activity.navigator.showScreen(screen, false, null, null);
		waitFor(() -> activity.navigator.controller == screen);
		return screen;
	}

	/** A finger's tap on the view: down, up, then what the tap posts. */
	public static void tap(View view) {
		// DOWN and UP share one time, so no long-press check can fire between them.
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		// View posts its click on ACTION_UP, so idling the looper is what runs the click listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The views of a type under a view (itself included), in layout order. */
	public static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A hidden or gone view drops its whole subtree without looking at the children.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
