package com.gardafen.members.sdk.views;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;
import app.ui.FieldView;

import widgets.ActionButton;

import java.util.ArrayList;

/**
 * An action button above one PhotoTakerItem, tracking which item is active.
 */
public final class PhotoTakerView extends LinearLayout implements FieldView {
	// **************************** CLASS MEMBERS **********************************/

	// The name for this view in the schema.
	public static String typeName = "photoTaker";

	private ArrayList<PhotoTakerItem> items;

	private PhotoTakerItem activeItem;
	private ActionButton photoPicker;

	// **************************** INSTANCE MEMBERS **********************************/
	
	FormField field;
	
	// **************************** CONSTRUCTORS **********************************/
	
	public PhotoTakerView(Activity theContext, FormField theField) {
		super(theContext);
    	field = theField;
    	
        // Determine the display density.
        final Resources res = getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final float density = metrics.density;
        
        // Setup the layout.
        setOrientation(LinearLayout.VERTICAL);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Content width is screen width minus left padding on both sides, and the frame is two
        // thirds of that. For example, 1080 px, padding 16 dp at density 3: 1080 - 96 = 984,
        // height 656.
        float frameContentWidth = screenWidth - (theField.padding.left * 2f * density);
        int frameHeight = Math.round((frameContentWidth * 2f) / 3f);
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        // Add the action button.
        photoPicker = new ActionButton(theContext, theField);

        addView(photoPicker);
        
        // Add the views for this item.
        items = new ArrayList<>();
        
        // Add the first PhotoTakerItem view and make it the active one.
        for(int index=0; index<1; index++) {
	        // The loop runs once, so there is exactly one item, and it starts active.
	        PhotoTakerItem newItem = new PhotoTakerItem(theContext, theField, this);
	        addView(newItem);
	        activeItem = newItem;
	        newItem.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, frameHeight));
	        items.add(newItem);
        }

        // Cache the view in the field.
        theField.view = this;
	}
	
	public static boolean create(Activity theContext, ViewGroup theParentView, FormField theField, int theFieldIndex) {
		FieldView fieldView = new PhotoTakerView(theContext, theField);
		FieldRenderer.Attacher attachDetacher = FieldRenderer.attacher;
		attachDetacher.attach((View) fieldView, theParentView, theFieldIndex);
		// Unlike the other field views here, constraints are applied whatever the parent type.
		attachDetacher.applyConstraints(theContext, theField);
		return true;
	}
	
	// Return the field object.
	@Override
	public FormField getField() { return field; }
	
	// **************************** IMPLEMENTATION OF THE FieldView INTERFACE **********************************/
	
	/** This method is used to retrieve the value of the field. */
	@Override
	public Object getFieldValue() { return null; }

	 /** This method is used to set the value of the field. */
	 @Override
	public void setFieldValue(Object theValue) { }

	/** This method is used to refresh the view to render any changes. */
	@Override
	public void refresh() {}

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

	// **************************** METHODS TO INTERACT WITH THE PHOTO TAKER ITEM VIEWS **********************************/

	public void setActivePhotoTakerItem(PhotoTakerItem theActiveItem) {
		// Items receive this view, so they can use this method to change which item is active.
		activeItem = theActiveItem;
	}

	public PhotoTakerItem getActivePhotoTakerItem() { return activeItem; }
}
