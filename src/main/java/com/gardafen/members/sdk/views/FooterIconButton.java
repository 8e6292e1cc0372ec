/*
 * Builds a tappable footer row from a FormField: an optional icon followed by an optional bold
 * title label, shown and announced as a single control. The constructor positions the row from the
 * field's params options, picks and tints the icon, parses the text color, builds the label and
 * finally registers itself as field.view. Taps reach clickListener through onTouchEvent, which
 * also drives the pressed look. setEnabled swaps in grey and back, and refresh reapplies the font
 * and margins whenever the form restyles.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import accessibility.AccessibilityFieldDelegate;

import app.typography.FieldRenderer;

import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import form.Dimens;
import form.DrawableRes;

public final class FooterIconButton extends LinearLayout implements FieldView {

    public static String TYPE_NAME = "footerIconButton";

    private Context context;
    private FormField field;
    private ImageView icon;
    private FormTextLabelTextView label;

    private int textColor = Color.BLACK;
    /**
     * Reads field.clickActionListener at click time, so a listener assigned after construction
     * still fires. When it is null a click does nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (field.clickActionListener != null) {
                field.clickActionListener.onClick(field);
            }
        }
    };
    /**
     * The row's own margin params. updateLayoutMargins falls back to them only while the view has
     * no MarginLayoutParams of its own.
     */
    protected LinearLayout.LayoutParams layoutParams;


    public FooterIconButton(Context context, FormField field) {
        super(context);
        this.context = context;
        this.field = field;
        this.layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The options are tested in the order center, right, left, and the first match wins. With
        // none of them present the gravity keeps its default.
        if (field.params.contains("TDFieldOptionCenter")) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else if (field.params.contains("TDFieldOptionRight")) {
            layoutParams.gravity = Gravity.RIGHT;
        } else if (field.params.contains("TDFieldOptionLeft")) {
            layoutParams.gravity = Gravity.LEFT;
        }
        updateLayoutMargins();

        setGravity(Gravity.CENTER_VERTICAL);

        // Two field names map to fixed drawables. Any other name looks up field.image as a
        // drawable resource, lowercased with hyphens turned into underscores ("Arrow-Right"
        // becomes "arrow_right"). getIdentifier returns 0 when no such drawable exists, and then
        // no icon is added.
        if (field.name.equals("activateButton")) {
            addIcon(DrawableRes.activateIcon);
        } else if (field.name.equals("loginButton")) {
            addIcon(DrawableRes.loginIcon);
        } else {
            String imageName = field.image.toLowerCase();
            Resources resources = context.getResources();
            final String resourceName = imageName.replace("-", "_");
            int resourceId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
            if (resourceId != 0) {
                addIcon(resourceId);
            }
        }

        // With an empty textColor the label stays black.
        if (!field.textColor.isEmpty()) {
            textColor = ColorResolver.parseColor(context, field.textColor);
        }

        if (!field.title.isEmpty()) {
            label = new FormTextLabelTextView(context, field);
            label.setText(field.title);

            // The prefixed content description is set only once analytics is ready. The row copies
            // it below, so it also becomes the row's description.
            if (GardafenSdk.isAnalyticsReady) {
                label.setContentDescription("_FooterIconButton|" + field.title);
            }

            applyLabelFont();

            label.setPadding(getResources().getDimensionPixelSize(Dimens.TDGenericLeftMargin), getResources().getDimensionPixelSize(Dimens.TDGenericTopMargin), 0, 0);

            label.refreshLinks();
            // Drops any click listener on the label and leaves it unclickable, so a tap on it reaches
            // the row, whose listener carries the action.
            label.setOnClickListener(null);
            label.setClickable(false);

            addView(label);
            // MATCH_PARENT width lets the label take the space left after the icon.
            label.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            label.setTextColor(textColor);
        }

        // Descendants can't take focus, so focus and accessibility treat the row as one element.
        // Its description comes from the label, or from field.accessibilityLabel when there is no
        // title.
        setFocusable(true);
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setContentDescription(label != null ? label.getContentDescription() : field.accessibilityLabel);
        setOnClickListener(clickListener);
        setBackgroundResource(DrawableRes.footerButtonBackground);

        ViewCompat.setAccessibilityDelegate(this, new AccessibilityFieldDelegate(this, field, label));
        this.field.view = this;
    }

    /**
     * Runs before any label is added, so the icon always sits to the label's left. icon is
     * assigned before applyIconColor runs, which dereferences it.
     */
    private void addIcon(int resID) {
        icon = new ImageView(context);
        final LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(layoutParams);
        icon.setImageResource(resID);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        applyIconColor();
        addView(icon);
    }

    /**
     * Runs from the constructor before attachment, and again from refresh. Padding values are
     * scaled by display density: with padding.left 8 at density 2 and a 16 px horizontal margin,
     * the left margin is 16 + 16 = 32 px. Footer fields drop the side margin, and the chat style
     * then replaces both side margins outright.
     */
    private void updateLayoutMargins() {
        if (field == null || layoutParams == null) {
            return;
        }

        int sideMargins = getResources().getDimensionPixelSize(Dimens.TDGenericHorizontalMargin);
        if (field.isFooter()) {
            sideMargins = 0;
        }
        // Once attached, the parent's own params (a ConstraintLayout's, with their constraints) are kept.
        ViewGroup.MarginLayoutParams params = getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) getLayoutParams() : layoutParams;

        params.setMargins(
                sideMargins + Math.round(field.padding.left * GardafenSdk.displayDensity),
                field.topMargin + Math.round(field.padding.top * GardafenSdk.displayDensity),
                sideMargins + Math.round(field.padding.right * GardafenSdk.displayDensity),
                Math.round(field.padding.bottom * GardafenSdk.displayDensity)
        );

        if (this.field.params.contains("TDFieldOptionStyleChat")) {
            params.leftMargin = ChatField.getIconSize() + ChatField.getIconMargin() * 2;
            params.rightMargin = ChatField.getMarginLabel() * 2;
        }

        setLayoutParams(params);
    }

    /**
     * Returns whatever attachField reports. Constraints are applied only for a ConstraintLayout
     * parent, and only after the button has been attached.
     */
    public static boolean addToGroup(Context context, ViewGroup parent, FormField field, int index) {
        FooterIconButton iconButton = new FooterIconButton(context, field);

        final FieldRenderer.Attacher attacher = FieldRenderer.attacher;
        boolean result = attacher.attachField(context, parent, index, iconButton, field);
        if (parent instanceof ConstraintLayout) {
            attacher.applyConstraints(context, field);
        }
        return result;
    }

    private void applyLabelFont() {
        if (label == null) {
            return;
        }
        final FontHelper font = FontProvider.getPrimaryFont().inBold();
        // When limitFontScale holds for the field, the font is set through the overload that takes
        // 1.2f. Otherwise the plain overload is used.
        if (FontHelper.limitFontScale(field)) {
            FontHelper.setFont(label, font, 1.2f);
        } else {
            FontHelper.setFont(label, font);
        }
    }

    /**
     * Pressed shows the icon at 0.55 alpha and the label in ColorResolver's pressed variant of
     * textColor. Released restores full alpha and textColor.
     */
    private void setPressedState(boolean pressed) {
        if (pressed) {
            if (icon != null) {
                icon.setAlpha(0.55f);
            }
            if (label != null) {
                label.setTextColor(ColorResolver.pressedColor(textColor));
            }
        } else {
            if (icon != null) {
                icon.setAlpha(1.0f);
            }
            if (label != null) {
                label.setTextColor(textColor);
            }
        }
    }

    /**
     * Within this class it runs only once icon is assigned. An empty field.color leaves the
     * current filter as it is.
     */
    public void applyIconColor() {
        if (!field.color.isEmpty()) {
            icon.setColorFilter(ColorResolver.parseColor(context, field.color));
        }
    }

    @Override
    public void refresh() {
        applyLabelFont();
        updateLayoutMargins();
    }

    @Override
    public int getBottomMargin() {
        return 0;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling restores the stored text color and reapplies the field's icon tint. Disabling
        // greys both the label and the icon, and the row then ignores taps.
        super.setEnabled(enabled);
        if (enabled) {
            if (label != null) {
                label.setTextColor(textColor);
                label.setEnabled(true);
            }
            if (icon != null) {
                applyIconColor();
            }
        } else {
            if (label != null) {
                label.setTextColor(Color.LTGRAY);
                label.setEnabled(false);
            }
            if (icon != null) {
                icon.setColorFilter(Color.LTGRAY);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no action listener, or while disabled, the default touch handling runs (a disabled
        // row takes the tap without acting) and no pressed look is shown.
        if (field.clickActionListener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }

        // DOWN and MOVE show the pressed look, and every other action clears it. The click fires
        // on UP through callOnClick, which runs clickListener. Returning true consumes the whole
        // gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setPressedState(true);
        } else {
            setPressedState(false);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            callOnClick();
        }
        return true;
    }

    @Override
    public FormField getField() {
        return field;
    }

    public ImageView getIcon() {
        return icon;
    }

    /**
     * The button holds no value, so reset and setFieldValue do nothing and getFieldValue returns
     * null.
     */
    @Override
    public void reset() {
    }

    @Override
    public Object getFieldValue() {
        return null;
    }

    @Override
    public void setFieldValue(Object data) {
    }

}
