package screens;

import android.view.ViewGroup;

import com.gardafen.members.sdk.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The stack of screens shown in one container; the top one is the current controller.
 */
public class Navigator {
	public ScreenController controller;
	private final MainActivity activity;
	private final ViewGroup container;
	private final ArrayList<ScreenController> stack = new ArrayList<>();

	public Navigator(MainActivity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}

	/**
	 * Shows the controller's screen on top of the stack; forwarded params go into its screen data.
	 */
	public void showScreen(ScreenController screen, boolean animated, Object transition, HashMap<String, Object> forwardedParams) {
		if (forwardedParams != null) {
			screen.formScreen.data.putAll(forwardedParams);
		}
		stack.add(screen);
		show(screen);
	}

	public boolean canGoBack() {
		return stack.size() > 1;
	}

	public void goBack() {
		if (canGoBack()) {
			stack.remove(stack.size() - 1);
			show(stack.get(stack.size() - 1));
		}
	}

	private void show(ScreenController screen) {
		controller = screen;
		container.removeAllViews();
		container.addView(screen.attach(activity, this));
	}
}
