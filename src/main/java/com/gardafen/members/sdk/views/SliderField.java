/*
 * Builds a vertical form field that shows an optional title label above a SeekBarView, whose marks
 * are drawn on this container's canvas. Validation state lives in an ErrorHandler, while validity
 * and the value itself come from the slider. A layout-change listener calls refresh whenever the
 * measured size changes, which reapplies the font, the margins and the slider's style. Option
 * values map to slider progress by their position in field.options.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import widgets.ActionButton;

import app.typography.FieldRenderer;

import app.ui.AppUtils;
import app.ui.ErrorHandler;
import app.ui.FieldValidator;
import app.ui.FieldView;
import app.ui.FontProvider;

import form.Dimens;

public final class SliderField extends LinearLayout implements FieldView, FieldValidator {

    public static String TYPE_NAME = "slider";

    private SeekBarView slider;
    private ActionButton label;
    private FormField field;
    /**
     * Holds the error state and message. isValid, by contrast, asks the slider.
     */
    private final ErrorHandler validator;

    /**
     * The last measured size seen. Both start at 0, so the first layout with a non-zero size
     * triggers refresh.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    public SliderField(Context context, FormField field) {
        super(context);
        this.field = field;
        this.field.view = this;

        validator = new ErrorHandler(field);

        setOrientation(LinearLayout.VERTICAL);

        applySliderMargins();

        slider = new SeekBarView(context, field);
        if (GardafenSdk.isAnalyticsReady) {
            slider.setContentDescription("_Slider_" + field.name);
        }

        this.field.view = this;
        addView(slider);
        addLabel();

        // LinearLayout skips onDraw by default. This is needed so the marks are drawn.
        setWillNotDraw(false);
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
        });
    }

    /**
     * Always returns true. invalidate runs after attaching so the marks are drawn in the new
     * parent.
     */
    public static boolean addToGroup(Context context, ViewGroup parent, FormField field, int index) {
        SliderField sliderField = new SliderField(context, field);

        final FieldRenderer.Attacher attacher = FieldRenderer.attacher;
        attacher.attachView(sliderField, parent, index);
        if (parent instanceof ConstraintLayout) {
            attacher.applyConstraints(context, field);
        }
        sliderField.invalidate();
        return true;
    }

    /**
     * Refreshes only when the measured size differs from the stored one, and then stores the new
     * size.
     */
    private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (lastWidth != getMeasuredWidth() || lastHeight != getMeasuredHeight()) {
            refresh();
            lastWidth = getMeasuredWidth();
            lastHeight = getMeasuredHeight();
        }
    }

    private void applyLabelFont() {
        if (label != null && label.textView != null) {
            FontHelper.setFont(label.textView, FontProvider.getDefaultFont());
        }
    }

    /**
     * Skipped for a null or empty title. Inserting at index 0 puts the label above the slider, and
     * it is kept unfocusable.
     */
    private void addLabel() {
        if (field.title == null || field.title.isEmpty()) {
            return;
        }

        label = new ActionButton(getContext(), field);
        label.setFocusable(false);

        if (field.params.contains("TDFieldOptionTextAlignCenter")) {
            label.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        label.textView.setTextColor(Color.BLACK);

        applyLabelFont();
        addView(label, 0);

        this.field.view = this;
    }

    /**
     * Adds an extra 5 dp to the bottom margin. At density 3 with padding.bottom 4, that gives 12 +
     * 15 = 27 px.
     */
    protected void applySliderMargins() {
        int sideMargins = getResources().getDimensionPixelSize(Dimens.TDGenericHorizontalMargin);
        if (field.isFooter()) {
            sideMargins = 0;
        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(
                sideMargins + Math.round(field.padding.left * GardafenSdk.displayDensity),
                field.topMargin + Math.round(field.padding.top * GardafenSdk.displayDensity),
                sideMargins + Math.round(field.padding.right * GardafenSdk.displayDensity),
                Math.round(field.padding.bottom * GardafenSdk.displayDensity) + Math.round(5 * GardafenSdk.displayDensity)
        );
        setLayoutParams(layoutParams);
    }

    @Override
    public int getBottomMargin() {
        // Relies on the params being LinearLayout.LayoutParams, as applySliderMargins sets them.
        LayoutParams params = (LayoutParams) getLayoutParams();
        return params.bottomMargin;
    }

    @Override
    public void refresh() {
        applyLabelFont();
        applySliderMargins();
        if (slider != null) {
            slider.refreshStyle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (slider != null) {
            // Passing slider.getTop() offsets the marks below the label when one is present.
            slider.drawMarks(field, canvas, slider.getTop());
        }
    }

    public void setCheckOnForOptionValue(String value) {
        // Fewer than two options is a no-op, which also keeps size - 1 from being zero. An
        // unmatched value leaves the progress unchanged.
        if (field.options.size() < 2) {
            return;
        }
        for (int i = 0; i < field.options.size(); i++) {
            final FieldOption option = field.options.get(i);
            if (option.value.equals(value)) {
                // Maps the option's position onto the slider's progress range.
                final int index = field.options.indexOf(option);
                // With 5 options, a value at index 2 and a max of 100, this gives 2 / 4 = 0.5, and
                // the progress becomes 50.
                final float indexOptionPercentage = ((float) index / (field.options.size() - 1));
                final int progress = Math.round(indexOptionPercentage * slider.getMax());
                // The flag is set before setProgress so the slider can tell this change apart from
                // a user drag.
                slider.progressSetFromCode = true;
                slider.setProgress(progress);
                break;
            }
        }
    }

    @Override
    public FormField getField() {
        return field;
    }

    public int getFieldScore() {
        return slider.getFieldScore();
    }

    @Override
    public Object getFieldValue() {
        return slider.getFieldValue();
    }

    @Override
    public void setFieldValue(Object value) {
        // Values that are not Strings are ignored.
        if (value instanceof String) {
            setCheckOnForOptionValue((String) value);
        }
    }

    @Override
    public FormErrorModel getFormErrorModel() {
        return validator.getFormErrorModel();
    }

    @Override
    public boolean isValid() {
        return slider.isValueValid();
    }

    @Override
    public boolean hasErrors() {
        return validator.hasErrors();
    }

    @Override
    public void setErrorStatus(boolean hasErrors) {
        // Both the handler and the slider record the status, and the slider is redrawn to show it.
        validator.setErrorStatus(hasErrors);
        slider.setErrorStatus(hasErrors);
        slider.invalidate();
    }

    @Override
    public void setErrorMessage(String message) {
        validator.setErrorMessage(message);
    }

    @Override
    public String getFieldErrorMessage() {
        return GardafenSdk.baseHelper.getLocalizedString("%s field is missing", AppUtils.formatTitle(getField().title));
    }

    public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener listener) {
        slider.setOnSeekBarProgressChangeListener(listener);
    }

    /**
     * Does nothing; the slider keeps its current progress.
     */
    @Override
    public void reset() {
    }
}
