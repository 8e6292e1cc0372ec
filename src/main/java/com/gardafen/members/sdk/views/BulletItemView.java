/*
 * Lays out one bulleted list entry: a right-aligned bullet glyph in a fixed-width column, with the
 * option's text beside it as a form label. The constructor wraps the FieldOption in a throwaway
 * FormField so the label can show its title and links. updateLayout then places both children
 * using the dp widths from getBulletWidth and getGapWidth.
 */
package com.gardafen.members.sdk.views;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.screens.ScreenCallbacks;

public final class BulletItemView extends FrameLayout {
    FormTextLabelTextView bulletLabel;
    FormTextLabelTextView textLabel;

    public BulletItemView(ActivityBase context, FieldOption wrappedOption, ScreenCallbacks callbacks) {
        super(context);

        bulletLabel = new FormTextLabelTextView(getContext());
        bulletLabel.setText(""+'\u2022');
        // The bullet is hidden from accessibility, so screen readers announce only the option
        // text.
        bulletLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(bulletLabel);

        // dummy form, to wrap and decorate
        FormField field = new FormField();
        field.title = wrappedOption.text;
        field.links = wrappedOption.links;

        textLabel = new FormTextLabelTextView(context, field, callbacks);
        addView(textLabel);

        updateLayout();
    }

    public void updateLayout() {
        // add and define text label
        {
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The text offset in px is density times bullet plus gap, so at density 2 it is
            // round(2 * 40) = 80.
            llp.leftMargin = Math.round(getResources().getDisplayMetrics().density * (getBulletWidth() + getGapWidth()));
            textLabel.setLayoutParams(llp);
        }
        // define position for label
        {
            bulletLabel.setLayoutParams(new FrameLayout.LayoutParams(Math.round(getResources().getDisplayMetrics().density * getBulletWidth()), FrameLayout.LayoutParams.WRAP_CONTENT));
            bulletLabel.setGravity(Gravity.RIGHT);
            // Fresh params are created on every call, so this 3dp trim never accumulates. At
            // density 2 the bullet column becomes 60 - 6 = 54 px, which pulls the right-aligned
            // glyph away from the text.
            if(bulletLabel.getText().equals(""+'\u2022')) {
                bulletLabel.getLayoutParams().width -= Math.round(getResources().getDisplayMetrics().density * 3);
            }
        }
    }

    public float getBulletWidth() {

        return 30;
    }

    public float getGapWidth() {

        return 10;
    }
}
