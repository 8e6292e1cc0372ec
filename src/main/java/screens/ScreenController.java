package screens;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;

import java.util.HashMap;

import app.typography.FieldRenderer;
import ui.ScreenTrigger;

/**
 * Shows one served screen: its title, then a view for each field, in a scrolling column.
 */
public class ScreenController {
	public FormScreen formScreen;
	public MainActivity activity;
	public Navigator navigator;
	public final HashMap<String, View> fieldViews = new HashMap<>();
	public ScrollView scrollView;
	public LinearLayout container;
	public TextView titleView;

	/**
	 * Builds the screen's views for the activity, once, and returns their root.
	 */
	public View attach(MainActivity activity, Navigator navigator) {
		this.navigator = navigator;
		if (scrollView == null) {
			this.activity = activity;
			scrollView = new ScrollView(activity);
			container = new LinearLayout(activity);
			container.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(container);
			onScreenLoaded(formScreen);
		}
		return scrollView;
	}

	public void onScreenLoaded(FormScreen screen) {
		titleView = new TextView(activity);
		titleView.setText(screen.title);
		titleView.setTypeface(GardafenSdk.typefaceBold);
		container.addView(titleView);
		for (FormField field : screen.fields) {
			if (FieldRenderer.render(activity, container, container.getChildCount(), field, this) && field.name != null && field.view != null) {
				fieldViews.put(field.name, field.view);
			}
		}
		GardafenSdk.trackScreenEvent(screen, ScreenTrigger.LOAD, this);
	}
}
