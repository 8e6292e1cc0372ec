/*
 * Builds a fixed-height, tappable menu row on a RelativeLayout. The row has a colored active bar
 * on the left, an optional tinted icon, a title, an optional new-message badge on the right, and
 * dividers at the top and bottom. The constructor adds the children in an order the layout relies
 * on: the icon gets its generated id before the title is placed to its right. It then sends clicks
 * to the field's click listener. create attaches the row to a parent and applies constraints only
 * for a ConstraintLayout. updateLayout derives height and margins from the field, and refresh
 * reapplies them together with the font.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FontHelper;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import accessibility.FormTextFieldBarAccessibility;

import app.typography.FieldRenderer;
import app.ui.AppUtils;
import app.ui.ColorResolver;
import app.ui.FieldView;
import app.ui.FontProvider;

import form.Colors;
import form.Dimens;
import form.DrawableRes;

public final class MenuButtonView  extends RelativeLayout implements FieldView {
    // **************************** CLASS MEMBERS **********************************/

    // The name for this view in the schema.
    public static String typeName = "menuButton";

    // **************************** INSTANCE MEMBERS **********************************/
    private int color; // the color to use for the icon and active indicator.
    /**
     * addIcon sets this only when a drawable is found; addTitle reads it to choose between placing
     * the title after the icon and using the plain side margin.
     */
    private int iconId = -1; // the id used for the icon and label to perform layout, or -1 if no image before the label.

    private FormField field;
    private Context context;
    private ImageView icon;
    private TextView titleView;
    /**
     * Stays null unless the field params contain TDFieldOptionNewMessageIndicator.
     */
    private FormTextLabelTextView newMessageIndicator;
    private View activeIndicator;

    /**
     * Params for the parent LinearLayout, set before the row is attached; updateLayout then changes
     * height and margins in place in whatever params the parent gave the row.
     */
    protected LinearLayout.LayoutParams layoutParams;

    // **************************** CONSTRUCTORS **********************************/

    public MenuButtonView(Context theContext, FormField theField) {
        super(theContext);
        context = theContext;
        field = theField;

        // The field keeps a reference back to this row.
        field.view = this;

        // Parsed once here and shared by the icon tint and the active bar, so a later change to
        // field.color does not reach either.
        this.color = ColorResolver.parseColor(theContext, theField.color);

        // On this first call getLayoutParams() is still null, so updateLayout writes height and
        // margins into this object and installs it.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateLayout();

        setBackgroundResource(DrawableRes.menuButtonBackground);

        // Children draw in insertion order, so the active bar, added first, sits beneath the icon,
        // title and badge. addIcon must run before addTitle so that iconId is set.
        addActiveIndicator();
        addIcon();
        addTitle();
        addNewMessageIndicator();

        addView(createDivider(RelativeLayout.ALIGN_PARENT_TOP));

        // Every row gets a top divider, and only a row flagged as last adds a bottom one, so a
        // stack of rows shows a single line between neighbours.
        if(field.params.contains("TDFieldOptionIsLast")) {
            addView(createDivider(RelativeLayout.ALIGN_PARENT_BOTTOM));
        }


        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a tap does nothing.
                if(field.clickActionListener != null) {
                    field.clickActionListener.onClick(field);
                }
            }
        });

        // newMessageIndicator is null unless TDFieldOptionNewMessageIndicator is set.
        ViewCompat.setAccessibilityDelegate(this, new FormTextFieldBarAccessibility(this, theField, newMessageIndicator, activeIndicator));
    }

    /**
     * Field padding becomes outer margins, scaled by the SDK display density. For example, with
     * density 2, left padding 16 and top padding 8 with topMargin 10 give a left margin of 32px
     * and a top margin of 16 + 10 = 26px.
     */
    private void updateLayout() {
        // Once attached, the parent's own params (a ConstraintLayout's, with their constraints) are kept.
        ViewGroup.MarginLayoutParams params = getLayoutParams() instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) getLayoutParams() : layoutParams;
        // The height always comes from the dimension resource, whatever the content inside.
        params.height = getResources().getDimensionPixelSize(Dimens.menuButtonHeight);
        params.setMargins(Math.round(field.padding.left * GardafenSdk.displayDensity),
                Math.round(field.padding.top * GardafenSdk.displayDensity) + field.topMargin,
                Math.round(field.padding.right * GardafenSdk.displayDensity),
                Math.round(field.padding.bottom * GardafenSdk.displayDensity));
        setLayoutParams(params);
    }

    /**
     * Always returns true. Constraints are applied only when the parent is a ConstraintLayout.
     */
    public static boolean create(Context theContext, ViewGroup theParentView, FormField theField, int theFieldIndex) {
        MenuButtonView fieldView = new MenuButtonView(theContext, theField);
        FieldRenderer.Attacher attachDetacher = FieldRenderer.attacher;
        attachDetacher.attach(fieldView, theParentView, theFieldIndex);
        if(theParentView instanceof ConstraintLayout) {
            attachDetacher.applyConstraints(theContext, theField);
        }
        return true;
    }


    // **************************** IMPLEMENTATION OF THE FieldView INTERFACE **********************************/

    /** This method is used to retrieve the value of the field. */
    @Override
    public Object getFieldValue() {
        // The row holds no input, so there is never a value to report.
        return null;
    }

    // Return the field object.
    @Override
    public FormField getField() {
        return field;
    }

    /** This method is used to set the value of the field. */
    @Override
    public void setFieldValue(Object theValue)  {
    }

    /** This method is used to refresh the view to render any changes. */
    @Override
    public void refresh() {
        // titleView must already exist, which the constructor guarantees through addTitle.
        applyFont();
        updateLayout();
    }

    /** This method is used to get the value to use for the bottom margin based on the current context and this particular field. */
    @Override
    public int getBottomMargin() {
        return 0;
    }

    /**
     * Returns null when the badge option is not set, and the badge starts GONE, so callers must
     * check for null and set the visibility themselves.
     */
    public FormTextLabelTextView getNewMessageIndicator() { return newMessageIndicator; }

    /**
     * This method is used to clean the view and any views owned by this view.
     */
    @Override
    public void clear() {
    }

    // **************************** HELPER METHODS **********************************/

    private View createDivider(int rule) {
        View divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(Colors.dividerColor));
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(Dimens.dividerHeight));
        // The divider is inset by the same side margin used for the icon or title, so it lines up
        // with the row content.
        dividerParams.leftMargin = dividerParams.rightMargin = getResources().getDimensionPixelSize(Dimens.menuButtonSideMargin);
        dividerParams.addRule(rule);
        divider.setLayoutParams(dividerParams);
        return divider;
    }

    private void addIcon() {
        int drawable = AppUtils.getDrawableId(context, field.image);
        // A result of 0 means no drawable, so the icon stays null and iconId stays -1.
        if (drawable == 0) return;

        icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setColorFilter(color);

        float density = getResources().getDisplayMetrics().density;
        // Fixed 25dp square; at density 3 that is 75px.
        int size = Math.round(25f * density);
        LayoutParams iconLayoutParams = new LayoutParams(size, size);
        iconLayoutParams.leftMargin = getResources().getDimensionPixelSize(Dimens.menuButtonSideMargin);
        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        icon.setLayoutParams(iconLayoutParams);
        // A generated id lets addTitle add a RIGHT_OF rule that points at the icon.
        iconId = View.generateViewId();
        icon.setId(iconId);
        addView(icon);
    }

    private void addTitle() {
        titleView = new TextView(context);
        // The uppercasing is applied once to the title text; the field title itself is unchanged.
        if(field.params.contains("TDFieldOptionCapitalizeCharacters")) {
            titleView.setText(field.title.toUpperCase());
        } else {
            titleView.setText(field.title);
        }

        // Applied here because titleView was created only just above.
        applyFont();
        titleView.setTextColor(0xFF000000);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        if (iconId != -1) {
            // With an icon, the title sits 12dp to its right. Without one, it takes the side
            // margin, so it starts where the icon would have.
            params.leftMargin = Math.round(12 * getResources().getDisplayMetrics().density);
            params.addRule(RelativeLayout.RIGHT_OF, iconId);
        } else {
            params.leftMargin = getResources().getDimensionPixelSize(Dimens.menuButtonSideMargin);
        }
        titleView.setLayoutParams(params);
        titleView.setLetterSpacing(AppUtils.getLetterSpacing(getContext()));
        addView(titleView);
    }

    private void addActiveIndicator() {
        activeIndicator = new View(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(Dimens.activeIndicatorWidth), RelativeLayout.LayoutParams.MATCH_PARENT);
        // The top and bottom margins equal the divider height, so the bar fits between the
        // dividers and does not overlap them.
        params.bottomMargin = params.topMargin = getResources().getDimensionPixelSize(Dimens.dividerHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        activeIndicator.setLayoutParams(params);
        activeIndicator.setBackgroundColor(color);
        // INVISIBLE rather than GONE keeps the bar's place in the layout, so setActive changes
        // only its visibility.
        activeIndicator.setVisibility(View.INVISIBLE);
        addView(activeIndicator);
    }

    private void applyFont() {
        FontHelper.setFont(titleView, FontProvider.menuButtonFont());
    }

    private void addNewMessageIndicator() {
        if (!field.params.contains("TDFieldOptionNewMessageIndicator")) return;
        newMessageIndicator = new FormTextLabelTextView(context);
        int size = getResources().getDimensionPixelSize(Dimens.newMessageIndicatorSize);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.rightMargin = getResources().getDimensionPixelSize(Dimens.newMessageIndicatorRightMargin);
        newMessageIndicator.setLayoutParams(params);
        newMessageIndicator.setBackgroundResource(DrawableRes.newMessageIndicatorBackground);
        // Hidden until a caller shows it through getNewMessageIndicator.
        newMessageIndicator.setVisibility(View.GONE);
        newMessageIndicator.setGravity(Gravity.CENTER);
        addView(newMessageIndicator);
    }

    public void setActive(boolean active) {
        // Only the indicator bar changes; the icon and title stay as they were built.
        activeIndicator.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }
}
