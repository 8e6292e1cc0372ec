/*
 * Keeps a stack of screen controllers for one container view and shows only the top one. Every
 * push, pop or replacement ends in show, which swaps the container's children for the controller's
 * root view, makes it the current controller and resumes it. A modal is a second navigator whose
 * container is a full-size layer added over this one's children. The two are linked through modal
 * and parent, and a closed modal keeps the navigator it covered in closedOver. A spinner and a web
 * page are laid over the screens as extra children of the same container.
 */
package screens;

import android.view.ViewGroup;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormScreen;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.TdLog;
import events.ActivityType;

/**
 * The stack of screens shown in one container; the top one is the current controller.
 */
public class Navigator implements WebService {
	/**
	 * The screen on top, the one last passed to show; it is null until the first screen is shown.
	 * openScreen reads its session to find the next screen.
	 */
	public ScreenController controller;
	private final MainActivity activity;
	private final ViewGroup container;
	/**
	 * Bottom first, with the last element being the screen on show after every push or pop. goBack
	 * never removes the root at index 0.
	 */
	private final ArrayList<ScreenController> stack = new ArrayList<>();
	/** The stack, bottom first (read only). */
	public final java.util.List<ScreenController> screens = java.util.Collections.unmodifiableList(stack);
	/** The modal navigator shown over this one's screens, null when none is open. */
	private Navigator modal;
	/** For a modal navigator: the navigator it is shown over (closedOver once closed). */
	private Navigator parent;
	/**
	 * Set by closeModal; from then on pushScreen forwards every push there, so screens pushed from
	 * a closed modal's controllers still appear.
	 */
	private Navigator closedOver;
	/** The web page shown over the screens (loadUrl), null when none. */
	private android.view.View webPage;
	/** The spinner shown while loading (setLoading), null when none. */
	private android.view.View spinner;

	public Navigator(MainActivity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}

	/**
	 * Shows the controller's screen on top of the stack; forwarded params go into its screen data.
	 */
	public void showScreen(ScreenController screen, boolean animated, Object transition, HashMap<String, Object> forwardedParams) {
		// Params are merged into the screen's data before show builds its views, so the views can
		// read them; equal keys overwrite the screen's own values.
		if (forwardedParams != null) {
			screen.formScreen.data.putAll(forwardedParams);
		}
		// The covered screen is told before the stack changes; it stays in the stack with its
		// built views, ready for goBack to show again.
		if (controller != null) {
			controller.onSuspend();
		}
		stack.add(screen);
		show(screen);
	}

	/**
	 * Shows the served screen of this name; with no name, the screen that the current screen's
	 * last answer names as "next_screen".
	 */
	public void openScreen(boolean animated, boolean modal, String name) {
		// Without a name, the next screen comes from the top screen's last answer. After a submit
		// whose answer holds "next_screen": "x", openScreen(true, false, null) loads x.
		if (name == null && controller != null && controller.session != null && controller.session.json != null) {
			name = controller.session.json.optString("next_screen", null);
		}
		ScreenController screen = name == null ? null : FormScreen.loadScreenByName(activity, name);
		// An unknown or missing name is only logged; the stack and any modal stay as they are.
		if (screen == null) {
			TdLog.logError(this, "openScreen: no screen named " + name + (modal ? " (modal)" : ""));
			return;
		}
		if (modal) {
			presentModal(screen);
			return;
		}
		showScreen(screen, animated, null, null);
	}

	/** Shows or hides a spinner over the screens while work runs. */
	public void setLoading(boolean loading) {
		// isBusy follows the requested state even when the spinner is already in or out of place.
		isBusy = loading;
		// One spinner is made on first use and reused by every later call.
		if (spinner == null) {
			spinner = new android.widget.ProgressBar(activity);
		}
		if (!loading) {
			container.removeView(spinner);
		} else if (spinner.getParent() == null) {
			container.addView(spinner, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		}
	}

	/** Set while a screen's next screen is on its way (proceedToNextScreen): the spinner shows. */
	private boolean pendingScreen;

	public void setPendingScreen() {
		pendingScreen = true;
		setLoading(true);
	}

	public boolean hasPendingScreen() {
		return pendingScreen;
	}

	/** The next screen is no longer awaited: the spinner goes. */
	public void clearPendingScreen() {
		pendingScreen = false;
		setLoading(false);
	}

	public boolean canGoBack() {
		// A single screen cannot be popped: with [A] this is false, with [A, B] it is true.
		return stack.size() > 1;
	}

	public void goBack() {
		if (canGoBack()) {
			// The leaving screen is told first. Then show displays the one below, reusing its
			// views and resuming it, and that screen finally gets REFRESH_STACK.
			stack.remove(stack.size() - 1).onScreenLeave();
			show(stack.get(stack.size() - 1));
			controller.onActivityEvent(ActivityType.REFRESH_STACK, null);
		} else if (parent != null) {
			closeModal(true, null);
		}
	}

	/** Pushes the screen on this navigator's stack; a closed modal's go on the navigator it was over. */
	public void pushScreen(ScreenController screen, boolean animated) {
		if (closedOver != null) {
			closedOver.pushScreen(screen, animated);
			return;
		}
		showScreen(screen, animated, null, null);
	}

	/** Shows the screen in place of the one on top, which leaves the stack. */
	public void replaceScreen(ScreenController screen) {
		// Removing by object drops the top entry, but controller still points at it, so showScreen
		// sends the replaced screen onSuspend. [A, B] becomes [A, C].
		stack.remove(controller);
		showScreen(screen, false, null, null);
	}

	/** Back to the first screen of the stack. */
	public void popToRoot() {
		// Each step goes through goBack, so every screen in between is shown, resumed and sent
		// REFRESH_STACK on the way down. Because canGoBack holds at each step, a modal is never
		// closed here.
		while (canGoBack()) {
			goBack();
		}
	}

	/** The open modal navigator: this one while it is a modal, else the one over it, null when none is open. */
	public Navigator modalNavigator() {
		// Only a navigator made by presentModal has a parent, so parent tells a modal from the
		// main navigator.
		return parent != null ? this : modal;
	}

	/** Shows the screen over this navigator's screens, in its modal navigator (opened when none is). */
	public void presentModal(ScreenController screen) {
		// An open modal is reused: a second presentModal pushes onto its stack instead of opening
		// another layer.
		if (modal == null) {
			android.widget.FrameLayout layer = new android.widget.FrameLayout(activity);
			layer.setBackgroundColor(android.graphics.Color.WHITE);
			// The clickable layer takes the taps, so they do not reach the screens under it.
			layer.setClickable(true);
			container.addView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			modal = new Navigator(activity, layer);
			modal.parent = this;
		}
		modal.showScreen(screen, true, null, null);
	}

	/** Closes this modal navigator with its screens, then runs onClosed. */
	public void closeModal(boolean animated, Runnable onClosed) {
		// Only a modal has a parent; on the main navigator only onClosed runs.
		if (parent != null) {
			parent.container.removeView(container);
			parent.modal = null;
			// The uncovered top screen gets REFRESH_STACK, as it would after goBack.
			if (parent.controller != null) {
				parent.controller.onActivityEvent(ActivityType.REFRESH_STACK, null);
			}
			// The link is kept the other way round, so pushes on this closed navigator go on to
			// the one it covered.
			closedOver = parent;
			parent = null;
		}
		if (onClosed != null) {
			onClosed.run();
		}
	}

	/**
	 * Shows the web page over the screens, with a cancel button; the callback follows the page's
	 * loading and may take over its links.
	 */
	@Override
	public void loadUrl(String url, WebViewCallback callback) {
		// Any earlier page and the spinner are removed first, so at most one web page lies over
		// the screens.
		hideLoading();
		android.widget.LinearLayout page = new android.widget.LinearLayout(activity);
		page.setOrientation(android.widget.LinearLayout.VERTICAL);
		page.setBackgroundColor(android.graphics.Color.WHITE);
		android.widget.Button cancel = new android.widget.Button(activity);
		cancel.setId(form.R.id.cancel_button);
		cancel.setText(com.gardafen.members.sdk.GardafenSdk.baseHelper.getLocalizedString("Cancel"));
		page.addView(cancel);
		android.webkit.WebView webView = new android.webkit.WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String link) {
				// Each page event is handed to the callback; the started and finished events also
				// pass the whole page view.
				return callback.shouldOverrideUrlLoading(view, link);
			}

			@Override
			public void onPageStarted(android.webkit.WebView view, String link, android.graphics.Bitmap favicon) {
				callback.onPageStarted(page, view, link);
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String link) {
				callback.onPageFinished(page, view, link);
			}
		});
		// A height of 0 with weight 1 gives the web view all the height left under the cancel
		// button.
		page.addView(webView, new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		callback.attachClickListener(page);
		container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Kept so that hideLoading can take the page off again.
		webPage = page;
		webView.loadUrl(url);
	}

	/** Closes the web page and the spinner. */
	@Override
	public void hideLoading() {
		setLoading(false);
		// With no page open, only the spinner is removed.
		if (webPage != null) {
			container.removeView(webPage);
			webPage = null;
		}
	}

	private void show(ScreenController screen) {
		// Showing any screen ends a pending next screen, and removeAllViews below also takes the
		// spinner and any web page off this container.
		pendingScreen = false;
		controller = screen;
		container.removeAllViews();
		// attach builds a screen's views only the first time, so a screen shown again after goBack
		// keeps the views it had.
		container.addView(screen.attach(activity, this));
		screen.onResume();
		// The side menu is told the shown screen's name, but only when the activity has a menu and
		// the screen has a definition.
		if (activity.menuDrawer != null && screen.formScreen != null) {
			activity.menuDrawer.openScreen(screen.formScreen.name);
		}
	}

	// What the video visit asks of the navigator.

	/** Shows the screen over this navigator's screens. */
	public void navigateTo(ScreenController screen, Object transition) {
		showScreen(screen, true, transition, null);
	}

	/** Screens change at once here: no transition is ever running. */
	public boolean isTransitioning() {
		return false;
	}

	/** The view that holds the screens. */
	public ViewGroup getScreenView() {
		return container;
	}

	// What the side menu (app.ui.MenuDrawer) asks of the screens.

	/** Work runs over the screens (setLoading): the menu does not open meanwhile. */
	public boolean isBusy;

	/** The activity's content: the screens, their overlay and the menu. */
	public android.view.View getContentRoot() {
		return activity.findViewById(android.R.id.content);
	}

	/** Dims the screens while the menu shows; a tap on it closes the menu. */
	public android.view.View getMenuOverlay() {
		return activity.findViewById(form.R.id.menu_overlay);
	}

	/** The screen on top: the open modal's, else this navigator's. */
	public ScreenController getCurrentScreen() {
		// With a modal open, the menu works with the modal's top screen; called on a modal itself,
		// this gives that modal's own top screen.
		return modalNavigator() != null ? modalNavigator().controller : controller;
	}

	/** The menu is open over the screens: their keyboard goes. */
	public void onMenuOpened() {
		activity.hideKeyboard();
	}

	/** The menu closed: the screen's first field takes the focus again. */
	public void onMenuClosed() {
		ScreenController screen = getCurrentScreen();
		// Only a screen that recorded a focused field (through setFirstResponder) gets the focus
		// back.
		if (screen != null && screen.getFirstResponder() != null) {
			screen.getFirstResponder().requestFocus();
		}
	}
}
