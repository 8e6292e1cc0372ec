package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;
import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.FieldView;

import form.Dimens;

/**
 * A full-width horizontal line. Its thickness in dp comes from the field text, and its color from
 * the field color.
 */
public final class DividerView extends View implements FieldView {
	// **************************** CLASS MEMBERS **********************************/

	// The name for this view in the schema.
	public static String typeName = "divider";

	private FormField field;

	// **************************** CONSTRUCTORS **********************************/

	public DividerView(Context theContext, FormField theField) {
		super(theContext);
		field = theField;
		
		// The divider is a horizontal line. The text of the field
		// is the size of the line. If no text is specified then use 1.
		// Apply and padding specified in the field.
		if(!theField.color.isEmpty()) {
			setBackgroundColor(ColorResolver.parseColor(theContext, theField.color));
		} else {
			setBackgroundColor(0xFF000000);
		}
		final Resources res = getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		final float density = metrics.density;
		int lineHeight = AppUtils.parseInt(theField.text);
		// -1 is treated as "no thickness given" and becomes 1 dp. Otherwise "2" at density 2.5
		// gives a 5 px line.
		if(lineHeight == -1) {
			lineHeight = Math.round(1f * density);
		} else {
			lineHeight = Math.round(lineHeight * density);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
		int sideMargin = res.getDimensionPixelSize(Dimens.dividerSideMargin);
		// Edge-to-edge drops only the side margin; field padding still applies.
		if(theField.params.contains("TDFieldOptionEdgeToEdge")) {
			sideMargin = 0;
		}
		lp.setMargins(Math.round(theField.padding.left * density) + sideMargin,
					  Math.round(theField.padding.top * density) + theField.topMargin,
					  Math.round(theField.padding.right * density) + sideMargin,
					  Math.round(theField.padding.bottom * density));
		setLayoutParams(lp);
	}

	public static boolean create(Context theContext, ViewGroup theParentView, FormField theField, int theFieldIndex) {
		DividerView fieldView = new DividerView(theContext, theField);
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

}
