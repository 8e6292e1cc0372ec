package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;
import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;

import form.DrawableRes;

import app.screens.ScreenCallbacks;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A horizontal row of tabs built from the JSON object under "field_data". Each tab is a vertical
 * column with its icon above its label, and tapping it passes the tab's "url" to the listener's
 * showMessage.
 */
public final class TabBarView extends LinearLayout implements FieldView {
	// **************************** CLASS MEMBERS **********************************/

	// The name for this view in the schema.
	public static String typeName = "tabBar";
	/**
	 * optInt gives 0 for a missing key, so these defaults only last when there is no field_data
	 * object. A missing "label_top_spacing" therefore becomes 0, not -1; a missing "tab_width"
	 * keeps wrap-content.
	 */
	private int tabSpacing = -1, labelTopSpacing = -1, tabWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

	// **************************** INSTANCE MEMBERS **********************************/

	private FormField field;
	private Context context;
	private float density;
	private ScreenCallbacks listener;

	// **************************** CONSTRUCTORS **********************************/

	public TabBarView(Context theContext, FormField theField, ScreenCallbacks theListener) {
		super(theContext);
		this.field = theField;
		context = theContext;
		listener = theListener;

		// Determine the display density.
		final Resources res = getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		density = metrics.density;

		// Set the layout for this view to be full width with margins as defined by the
		// field.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Padding is in dp and gets scaled, but topMargin is added unscaled. For example,
		// padding.top 8 at density 2.5 gives 20 px plus topMargin.
		lp.setMargins(Math.round(theField.padding.left * density),
				Math.round(theField.padding.top * density) + theField.topMargin,
				Math.round(theField.padding.right * density), Math.round(theField.padding.bottom * density));
		setLayoutParams(lp);
		this.setGravity(Gravity.CENTER_HORIZONTAL);

		Object rawFieldData = theField.data.get("field_data");
		// Only a JSONObject builds tabs; any other value leaves the bar empty.
		if (rawFieldData != null && rawFieldData instanceof JSONObject) {
			JSONObject fieldData = (JSONObject) rawFieldData;
			tabWidth = fieldData.optInt("tab_width", tabWidth);
			tabSpacing = fieldData.optInt("tab_spacing");
			labelTopSpacing = fieldData.optInt("label_top_spacing");
			JSONArray tabs = fieldData.optJSONArray("tabs");
			if (tabs != null) {
				for (int i = 0; i < tabs.length(); i++) {
					// optJSONObject yields null for a non-object entry. addTab skips it, but the
					// spacer check still goes by index.
					JSONObject tab = tabs.optJSONObject(i);
					addTab(tab);
					// Spacers go only between tabs. Three tabs give two spacers, and a tab_spacing
					// of 0 (or none given) adds none.
					if (tabSpacing != 0 && i != tabs.length() - 1) {
						addSpacer();
					}
				}
			}
		}

	}

	private void addSpacer() {
		View spacer = new View(context);
		// Spacing is in dp; 8 dp at density 2 is 16 px wide.
		spacer.setLayoutParams(new LayoutParams(Math.round(tabSpacing * density), LinearLayout.LayoutParams.MATCH_PARENT));
		addView(spacer);
	}

	private void addTab(final JSONObject tab) {

		if (tab == null) {
			return;
		}
		LinearLayout tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.VERTICAL);
		tabLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

		// Tab width is in dp; without one the column wraps its content.
		LayoutParams params = new LinearLayout.LayoutParams(tabWidth == ViewGroup.LayoutParams.WRAP_CONTENT ? tabWidth : Math.round(tabWidth * density), ViewGroup.LayoutParams.WRAP_CONTENT);
		tabLayout.setLayoutParams(params);
		tabLayout.setBackgroundResource(DrawableRes.tabBackground);
		addView(tabLayout);

		TextView title = new TextView(context);
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// -1 means no spacing was configured; the TextView then keeps zero top margin.
		if (labelTopSpacing != -1) {
			params.topMargin = Math.round(labelTopSpacing * density);
		}
		title.setLayoutParams(params);
		title.setGravity(Gravity.CENTER_HORIZONTAL);

		FontHelper normalFont = FontProvider.tabBarFont();
		if (field.params.contains("TDFieldOptionBold")) {
			FontHelper.setFont(title, normalFont.inBold());
		} else {
			FontHelper.setFont(title, normalFont);
		}

		title.setText(tab.optString("title"));
		title.setTextColor(0xFF21213B);
		// Newlines become spaces so a multi-line title is spoken as one phrase.
		String a11yTxt = title.getText().toString().replace("\n", " ");
		title.setContentDescription(a11yTxt);
		AppUtils.configureLabel(title);
		tabLayout.addView(title);

		ImageView iconImage = new ImageView(context);
		loadIcon(iconImage, tab.optString("icon"));
		setIconSize(iconImage, tab.optInt("icon_width"), tab.optInt("icon_height"));
		setIconTint(iconImage, tab.optString("icon_tint"));
		// Inserting at index 0 puts the icon above the title, which was added first.
		tabLayout.addView(iconImage, 0);

		tabLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// optString yields an empty string when the tab has no "url".
				listener.showMessage(tab.optString("url"));
			}
		});
	}

	public static boolean create(Context theContext, ViewGroup theParentView, FormField theField, int theFieldIndex, ScreenCallbacks theListener) {
		TabBarView fieldView = new TabBarView(theContext, theField, theListener);
		FieldRenderer.Attacher attachDetacher = FieldRenderer.attacher;
		attachDetacher.attach(fieldView, theParentView, theFieldIndex);
		if(theParentView instanceof ConstraintLayout) {
			attachDetacher.applyConstraints(theContext, theField);
		}
		return true;
	}

	// Return the field object.
	@Override
	public FormField getField() {
		return field;
	}

	// **************************** IMPLEMENTATION OF THE FieldView INTERFACE **********************************/

	/** This method is used to retrieve the value of the field. */
	 @Override
     public Object getFieldValue() { return null; }

	 /** This method is used to set the value of the field. */
	 @Override
     public void setFieldValue(Object theValue) { }

	 /** This method is used to refresh the view to render any changes. */
	 @Override
     public void refresh() { }

	 /** This method is used to get the value to use for the bottom margin based on the current context and this particular field. */
      @Override
      public int getBottomMargin() {
          return  0;
      }

     /**
	 * This method is used to clean the view and any views owned by this view.
	 */
	 @Override
     public void clear() {}


	// **************************** HELPER METHODS **********************************/


	private void loadIcon(ImageView image, String imageName) {
		int drawable = AppUtils.getDrawableId(context, imageName);
		// An id of 0 means no drawable was found, so the image stays empty.
		if (drawable == 0) {
			return;
		}
		image.setImageResource(drawable);
	}
	
	private void setIconSize(ImageView image, int width, int height) {
		// If either dimension is missing (optInt gives 0), the ImageView keeps its default
		// wrap-content size.
		if (width == 0 || height == 0) {
			return;
		}
		image.setLayoutParams(new LayoutParams(Math.round(width * density), Math.round(height * density)));
	}
	
	private void setIconTint(ImageView image, String colorCode) {
		// optString returns "" for a missing "icon_tint", so no tint is applied.
		if (colorCode.isEmpty()) {
			return;
		}		
		image.setColorFilter(ColorResolver.parseColor(context, colorCode));
	}

}
