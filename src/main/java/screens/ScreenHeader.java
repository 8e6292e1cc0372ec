/*
 * Builds a screen's header view in code as a vertical stack of three children, with every height
 * derived from one density-scaled unit. The middle RelativeLayout places the menu button at the
 * start edge, the centred title across the full width and the action button at the end edge. The
 * getters hand these views to the screen so it can fill and wire them. The title colour goes
 * through ColorResolver, and the line under the bar takes the app's default colour.
 */
package screens;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.views.TDImageButton;

import app.ui.ColorResolver;

/**
 * A screen's header: a spacer, then a bar with the menu button (when the app has a side menu), the
 * title and an action button, then a coloured line under it.
 */
public class ScreenHeader extends LinearLayout {
	private final View spacerView;
	private final RelativeLayout contentLayout;
	private final TDImageButton menuButton;
	private final TextView titleView;
	private final TDImageButton actionButton;
	private final View barView;

	public ScreenHeader(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int unit = Math.round(8 * GardafenSdk.displayDensity);
		spacerView = new View(context);
		addView(spacerView, new LayoutParams(LayoutParams.MATCH_PARENT, unit));
		contentLayout = new RelativeLayout(context);
		addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, unit * 7));
		menuButton = new TDImageButton(context);
		menuButton.setImageResource(form.DrawableRes.menu);
		// The side menu, when the app has one, slides in.
		menuButton.setVisibility(com.gardafen.members.sdk.MainActivity.menuEnabled ? VISIBLE : GONE);
		// Precondition: the context must be MainActivity, because the click casts it to reach its
		// menu drawer.
		menuButton.setOnClickListener(v -> ((com.gardafen.members.sdk.MainActivity) context).menuDrawer.animateShow());
		RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		menuParams.addRule(RelativeLayout.ALIGN_PARENT_START);
		contentLayout.addView(menuButton, menuParams);
		titleView = new TextView(context);
		titleView.setGravity(Gravity.CENTER);
		// The title spans the whole bar and centres its text, so it stays centred whether or not
		// the side buttons are shown.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayout.addView(titleView, titleParams);
		actionButton = new TDImageButton(context);
		RelativeLayout.LayoutParams actionParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		actionParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		actionParams.topMargin = unit;
		actionParams.rightMargin = unit;
		contentLayout.addView(actionButton, actionParams);
		barView = new View(context);
		barView.setBackgroundColor(ColorResolver.getDefaultColor(context));
		// Half a unit by integer division, so a 9 px unit gives a 4 px line.
		addView(barView, new LayoutParams(LayoutParams.MATCH_PARENT, unit / 2));
	}

	public ViewGroup getContentLayout() {
		return contentLayout;
	}

	public void setTitle(String title, String color) {
		titleView.setText(title);
		titleView.setTextColor(ColorResolver.resolveColor(getContext(), color));
	}

	public void setMenuVisible(boolean visible) {
		menuButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public TextView getTitleView() {
		return titleView;
	}

	public TDImageButton getActionButton() {
		return actionButton;
	}

	public View getSpacerView() {
		return spacerView;
	}

	public void setBarVisibility(int visibility) {
		barView.setVisibility(visibility);
	}
}
