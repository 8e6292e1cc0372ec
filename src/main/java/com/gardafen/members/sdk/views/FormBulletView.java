/*
 * Draws a status bullet: a colored circle at the left edge, centered vertically, with a short
 * title or a white-tinted drawable inside it and body text to its right. An optional date caption
 * sits below the text. Options come from the field's "field_data" JSON object, where isSubStatus
 * shrinks the circle and hides the title. render builds the view and passes it to the shared
 * attacher. The view holds no value or error state, so the field-interface methods do nothing.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;

import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;

import form.Dimens;

import org.json.JSONObject;

public final class FormBulletView extends RelativeLayout implements FieldView {

    /**
     * Pixel diameter of the circle area. It sizes the title and image boxes and sets the text
     * offset.
     */
    private int circleSize;
    public static String bulletType = "formBullet";

    private boolean isSubStatus;
    private TextView titleView;
    private TextView textView;
    private Paint bulletPaint;

    private JSONObject fieldData = null;
    private FormField field;
    private int bulletSize = getResources().getDimensionPixelSize(Dimens.bulletSize);

    public FormBulletView(final Context context, FormField field) {
        super(context);
        titleView = new TextView(getContext());
        textView = new TextView(getContext());
        bulletPaint = new Paint();
        this.field = field;
        this.field.view = this;
        circleSize = getResources().getDimensionPixelSize(Dimens.circleSize);

        // When field_data is missing or not a JSONObject, fieldData stays null and isSubStatus
        // stays false, so no caption is added.
        Object fieldDataHolder = field.data.get("field_data");
        if (fieldDataHolder != null && fieldDataHolder instanceof JSONObject) {
            fieldData = (JSONObject) fieldDataHolder;
            isSubStatus = fieldData.optBoolean("isSubStatus");
        }

        // RelativeLayout skips onDraw by default; this enables it so the circle gets painted.
        setWillNotDraw(false);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The image, when present, is added last, so it sits above the title, which it also hides.
        addTitleView();
        addTextView();
        addStatusChangeView();
        addImageView();

        int circleColor = ColorResolver.resolveColor(context, field.color);
        bulletPaint.setAntiAlias(true);
        bulletPaint.setColor(circleColor);

    }

    public static boolean render(Context context, ViewGroup parent, FormField field, int index) {
        FormBulletView bullet = new FormBulletView(context, field);
        FieldRenderer.Attacher attacher = FieldRenderer.attacher;
        // The attacher detaches right after attaching, and the attach result is returned.
        boolean attached = attacher.attach(context, parent, index, bullet, field);
        attacher.detach(context, field);
        return attached;
    }

    private void addImageView() {
        if (field.image.isEmpty()) {
            return;
        }

        // Maps the image name to a drawable name, so "check-mark" becomes check_mark. An unknown
        // name gives 0, and no image is added.
        int imageId = getResources().getIdentifier(field.image.toLowerCase().replace("-", "_"), "drawable", getContext().getPackageName());

        if (imageId == 0) {
            return;
        }

        titleView.setVisibility(GONE);

        ImageView imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams  imageParams = new RelativeLayout.LayoutParams(circleSize, circleSize);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setLayoutParams(imageParams);
        imageView.setImageResource(imageId);
        // Tinted white to stand out on the colored circle.
        imageView.setColorFilter(Color.WHITE);

        addView(imageView);
    }

    private void addTitleView() {
        RelativeLayout.LayoutParams titleViewParams = new RelativeLayout.LayoutParams(circleSize, circleSize);

        titleView.setLayoutParams(titleViewParams);
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        FontHelper.setFont(titleView, FontProvider.headingFont());

        if (!field.title.isEmpty()) {
            titleView.setText(field.title);
        }

        addView(titleView);
    }

    private void addTextView() {

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Starts the text 12dp past the circle, so at density 2 with circleSize 80 the left margin
        // is 104 px.
        textViewParams.leftMargin = circleSize + Math.round(getResources().getDisplayMetrics().density * 12);
        textViewParams.topMargin = Math.round(getResources().getDisplayMetrics().density * 5);
        textView.setLayoutParams(textViewParams);
        textView.setTextColor(Color.BLACK);
        FontHelper.setFont(textView, FontProvider.bodyFont());

        if (!field.text.isEmpty()) {
            textView.setText(field.text);
        }

        addView(textView);
    }

    private void addStatusChangeView() {
        if (fieldData == null) {
            return;
        }

        String statusChangeTitle = fieldData.optString("formattedStatusChangeDate");
        if (statusChangeTitle.isEmpty()) {
            return;
        }

        TextView view = new TextView(getContext());
        view.setText(statusChangeTitle);
        view.setTextColor(Color.BLACK);
        FontHelper.setFont(view, FontProvider.captionFont());

        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The body text gets a generated id only here, so that the caption can be placed below it.
        textView.setId(View.generateViewId());
        textViewParams.addRule(RelativeLayout.BELOW, textView.getId());
        textViewParams.leftMargin = circleSize + Math.round(getResources().getDisplayMetrics().density * 12);
        textViewParams.topMargin = Math.round(getResources().getDisplayMetrics().density * 5);
        view.setLayoutParams(textViewParams);

        addView(view);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        float circleRadius = circleSize / 2f;

        if (isSubStatus) {
            // Sub-status bullets use an 18dp radius, which is 36 px at density 2, instead of half
            // of circleSize, and they hide the title while drawing.
            circleRadius = 18 * getResources().getDisplayMetrics().density;
            titleView.setVisibility(GONE);
        }

        // The circle's center lies half a circleSize from the left and halfway down the view, so
        // it stays centered as text wraps.
        canvas.drawCircle(circleSize / 2f, getHeight() / 2f, circleRadius, bulletPaint);
    }

    @Override
    public void setFieldValue(final Object value) {

    }

    @Override
    public void clearFieldState() {

    }

    @Override
    public void clearErrorState() {

    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

}
