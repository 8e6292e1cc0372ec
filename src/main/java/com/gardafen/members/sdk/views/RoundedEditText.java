/*
 * EditText that draws its own rounded box: onDraw paints a fill and then a stroke round rect under
 * the text, with the stroke's color and width switching on focus. onMeasure recomputes the box
 * whenever the size changes, and onScrollChanged moves its bottom with vertical scrolling, never
 * above the measured bottom. A Back key that reaches it before the IME also clears the activity's
 * keyboard flag.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontHelper;

import app.ui.ColorResolver;
import app.ui.FontProvider;


import form.Colors;
import form.Dimens;

import units.DensityUtils;

public class RoundedEditText extends EditText {
    private float cornerRadius;
    private Paint fillPaint;
    private Paint strokePaint;
    private int strokeColor;
    private int strokeFocusedColor;
    private float strokeWidthUnfocused;
    private float strokeWidthFocused;
    /**
     * Box in view coordinates; its top and bottom sit inside the view by half the vertical
     * padding.
     */
    private RectF contentRect;
    private int measuredWidth;
    private int measuredHeight;
    /**
     * Bottom from the last size change; scrolling can push the box lower but never above this
     * value.
     */
    private float minBottom;
    private ActivityBase activity;

    public RoundedEditText(ActivityBase activity, String hint) {
        super(activity);

        this.strokePaint = new Paint();
        this.fillPaint = new Paint();
        this.contentRect = new RectF();
        this.activity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        if (hint != null && !hint.isEmpty()) {
            setHint(hint);
        }
        ColorResolver.applyAccentColor(this, "purple");
        setTextColor(Color.BLACK);
        applyHintColor();
        setMaxLines(4);
        this.strokeWidthUnfocused = DensityUtils.dpToPx(1.0F);
        this.strokeWidthFocused = DensityUtils.dpToPx(2.0F);
        // Both colors start out equal, so focus changes only the stroke width until a setter
        // changes one of them.
        this.strokeColor = -6842473;
        this.strokeFocusedColor = -6842473;
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        // Paint for the current focus state, which may be unfocused this early.
        this.setStrokePaintColor(this.isFocused());
        this.setStrokePaintWidth(this.isFocused());
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(Color.TRANSPARENT);
        this.cornerRadius = DensityUtils.dpToPx(4.0F);
        this.applyPadding();
        // Transparent background, so only the drawn round rect shows behind the text.
        this.setBackgroundResource(android.R.color.transparent);
        this.applyFont();
    }

    private void applyHintColor() {
        this.setHintTextColor(ContextCompat.getColor(getContext(), Colors.inputHint));
    }

    private void applyPadding() {
        int v = getResources().getDimensionPixelSize(Dimens.chatInputVerticalPadding);
        this.setPadding(Math.round(GardafenSdk.displayDensity * 12.0f), v, Math.round(GardafenSdk.displayDensity * 50.0f), v);
    }

    private void setStrokePaintWidth(boolean isFocused) {
        if (isFocused) {
            this.strokePaint.setStrokeWidth(this.strokeWidthFocused);
        } else {
            this.strokePaint.setStrokeWidth(this.strokeWidthUnfocused);
        }

    }

    /**
     * Fill first, then the stroke over it, then super draws the text on top.
     */
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(this.contentRect, this.cornerRadius, this.cornerRadius, this.fillPaint);
        canvas.drawRoundRect(this.contentRect, this.cornerRadius, this.cornerRadius, this.strokePaint);
        super.onDraw(canvas);
    }

    protected void onFocusChanged(boolean isFocused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(isFocused, direction, previouslyFocusedRect);
        this.setStrokePaintColor(isFocused);
        this.setStrokePaintWidth(isFocused);
        this.invalidate();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.activity.keyboardShown = false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Half of the larger stroke width keeps the stroke inside the view at either focus state.
     * Example at density 2: strokes of 2 and 4px give 2; with padding 20 top and bottom, width 300
     * and height 100, the box is left 2, top 8, right 298, bottom 88.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.measuredWidth != this.getMeasuredWidth() || this.measuredHeight != this.getMeasuredHeight()) {
            this.measuredWidth = this.getMeasuredWidth();
            this.measuredHeight = this.getMeasuredHeight();
            float scaledStrokeWidth = Math.max(this.strokeWidthUnfocused, this.strokeWidthFocused) / 2.0F;
            this.contentRect.top = this.getPaddingTop() / 2.0F - scaledStrokeWidth;
            this.contentRect.left = scaledStrokeWidth;
            this.contentRect.right = this.measuredWidth - scaledStrokeWidth;
            this.contentRect.bottom = this.measuredHeight - this.getPaddingBottom() / 2.0F - scaledStrokeWidth;
            this.minBottom = this.contentRect.bottom;
        }

    }

    /**
     * The bottom moves by the scroll delta and is clamped at minBottom: scrolling 0 to 30 moves it
     * from 88 to 118, and scrolling back restores 88.
     */
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        this.contentRect.bottom += vert - oldVert;
        if (this.contentRect.bottom < this.minBottom) {
            this.contentRect.bottom = this.minBottom;
        }

    }

    public void setBackgroundFillColor(int color) {
        this.fillPaint.setColor(color);
        this.invalidate();
    }

    public void setStrokePaintColor(int color) {
        this.strokeColor = color;
        this.setStrokePaintColor(this.isFocused());
        this.invalidate();
    }

    public void setStrokePaintFocusedColor(int color) {
        this.strokeFocusedColor = color;
        this.setStrokePaintColor(this.isFocused());
        this.invalidate();
    }

    /**
     * Picks the focused or unfocused color; both public setters call it so a change shows at once
     * for the current state.
     */
    private void setStrokePaintColor(boolean isFocused) {
        if (isFocused) {
            this.strokePaint.setColor(this.strokeFocusedColor);
        } else {
            this.strokePaint.setColor(this.strokeColor);
        }

    }

    private void applyFont() {
        FontHelper.setFont(this, FontProvider.getDefaultFont());
    }
}
