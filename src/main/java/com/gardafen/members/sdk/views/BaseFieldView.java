/*
 * Base for form rows built as a RelativeLayout that registers itself as the view of its FormField.
 * Subclasses call applyLayout, add a label, then the top and bottom dividers and their own
 * controls, in an order where each later step can rely on views made earlier. The dividers share
 * one color, which setHighlighted switches between the divider color and a highlight color when
 * keyboard or d-pad focus moves onto or off the row. Subclasses supply the value accessors, and
 * refresh re-applies the label font.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;

import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;

import form.Colors;
import form.Dimens;
import form.DrawableRes;
import form.ViewIds;

public abstract class BaseFieldView extends RelativeLayout implements FieldView {
    // used for converting px to dp
    protected float density;
    /**
     * Shared with the model: the constructor writes this view into field.view, so the field and
     * its row point at each other.
     */
    protected FormField field;
    // views
    protected MainActivity activity;
    protected TextView label;

    protected View topDivider;
    protected View bottomDivider;

    public ImageView icon;

    public BaseFieldView(MainActivity activity, FormField field) {
        super(activity);

        // init vars
        density = activity.getResources().getDisplayMetrics().density;
        this.activity = activity;
        // assign field data
        this.field = field;
        // assign field's view
        field.view = this;

        // Only below Android O does the row get the selectable background drawable here; from O on
        // the background is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setBackgroundResource(DrawableRes.selectable_background);
        }
    }

    /**
     * Must run before setHighlighted, which recolors topDivider without a null check; the divider
     * has no layout rule, so it sits at the top of the RelativeLayout.
     */
    protected void addTopDivider() {
        topDivider = new View(activity);

        RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelOffset(Dimens.divider_height));
        topDivider.setLayoutParams(divParams);
        topDivider.setBackgroundColor(getResources().getColor(Colors.divider));
        addView(topDivider);
    }

    /**
     * When icon is already set, the label gets a LEFT_OF rule on the icon's id, so subclasses must
     * create the icon and give it an id before calling this. Without an icon a fixed right margin
     * is used instead, e.g. 20 × density 2.0 = 40 px.
     */
    protected void addLabel(int color) {
        label = new TextView(activity);
        label.setMinimumHeight(activity.getDimensionPx(Dimens.cell_height));
        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        if (icon != null) {
            labelParams.addRule(RelativeLayout.LEFT_OF, icon.getId());
        } else {
            labelParams.rightMargin = Math.round(20 * density);
        }
        // Set the label's padding.
        int cellPadding = getResources().getDimensionPixelSize(Dimens.cell_padding);
        label.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setId(ViewIds.cellLabel);
        label.setLayoutParams(labelParams);
        // label font
        applyFont();
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));
        addView(label);
    }

    protected void addDefaultLabel() {
        this.addLabel(Color.BLACK);
    }

    /**
     * Needs the label, since the divider aligns its bottom to the label's bottom edge; called
     * before addLabel it throws on label.getId().
     */
    protected void addBottomDivider() {
        bottomDivider = new View(activity);
        bottomDivider.setId(ViewIds.cellBottomDivider);

        RelativeLayout.LayoutParams botDivParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(Dimens.divider_height));
        botDivParams.addRule(RelativeLayout.ALIGN_BOTTOM, label.getId());
        bottomDivider.setLayoutParams(botDivParams);
        bottomDivider.setBackgroundColor(getResources().getColor(Colors.divider));
        addView(bottomDivider);
    }

    /**
     * Builds LinearLayout margins, so the row expects a LinearLayout parent. The horizontal margin
     * is field_margin, doubled for the indent option and zeroed for footers, and the field's
     * padding is in dp scaled by density. Example: padding.bottom 10 at density 2.0 gives 20 px
     * minus the divider height as the bottom margin.
     */
    protected void applyLayout() {
        int margin = getResources().getDimensionPixelSize(Dimens.field_margin);
        int fieldBottom = (int) Math.round(field.padding.bottom * density) - getResources().getDimensionPixelSize(Dimens.divider_height);

        if (field.params.contains("TDFieldOptionIndent")) {
            margin *= 2;
        }

        if (field.isFooter()) {
            margin = 0;
        }

        // Conditional-switch dropdowns overwrite the stored field.topMargin, which is
        // spacing_large only for the first one that keeps vertical padding and zero otherwise, and
        // they use spacing_large as the bottom margin.
        if (field.params.contains("TDFieldOptionDropdownConditionalSwitch")) {
            if (field.params.contains("TDFieldOptionDropdownFirst") && !field.params.contains("TDFieldOptionSkipVerticalPadding")) {
                field.topMargin = getResources().getDimensionPixelSize(Dimens.spacing_large);
            } else {
                field.topMargin = 0;
            }
            fieldBottom = getResources().getDimensionPixelSize(Dimens.spacing_large);
        }

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams2.setMargins(margin + Math.round(field.padding.left * density), field.topMargin + Math.round(field.padding.top * density), margin + Math.round((field.padding.right * density)), fieldBottom);
        setLayoutParams(layoutParams2);
    }

    /**
     * A highlighted row takes the screen's bar color when the field has a screen and falls back to
     * the highlight color otherwise; an unhighlighted row gets the divider color.
     */
    protected int resolveBarColor(boolean highlighted) {
        if (highlighted) {
            if (field != null && field.screen != null) {
                return ColorResolver.resolveColor(activity, field.screen.barColor);
            }

            return getResources().getColor(Colors.highlight);
        }

        return getResources().getColor(Colors.divider);
    }

    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);

        // Losing focus always clears the highlight, but gaining it highlights only outside touch
        // mode, so taps never tint the dividers.
        if (!hasFocus) {
            setHighlighted(false);
        } else if (!isInTouchMode()) {
            setHighlighted(true);
        }
    }

    protected void setHighlighted(boolean highlighted) {
        int color = resolveBarColor(highlighted);
        topDivider.setBackgroundColor(color);
        bottomDivider.setBackgroundColor(color);
    }

    @Override
    public FormField getField() {
        return field;
    }

    @Override
    public abstract Object getFieldValue();

    @Override
    public abstract void setFieldValue(Object value);

    @Override
    public void refresh() {
        applyFont();
    }

    /**
     * Only the last field gets extra spacing below it, spacing_xlarge; every other field gets
     * zero.
     */
    @Override
    public int getBottomMargin() {
        int margin = 0;

        if (field.params.contains("TDFieldOptionIsLast")) {
            margin = getResources().getDimensionPixelSize(Dimens.spacing_xlarge);
        }

        return margin;
    }

    protected void applyFont() {
        FontHelper.setFont(this.label, FontProvider.defaultFont());
    }
}
