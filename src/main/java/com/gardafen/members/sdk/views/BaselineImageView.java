package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FormField;

import form.Dimens;

/**
 * Image view that, whenever its measured height changes, sets its parent LinearLayout's top margin
 * so the parent is pulled up by about half the image height.
 */
public final class BaselineImageView extends ImageView {
    private final FormField layoutInfo;
    private int lastMeasuredHeight;

    public BaselineImageView(Context context, FormField formField) {
        super(context);
        this.layoutInfo = formField;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only recomputed on a height change, so repeated measures at the same height leave the
        // margin alone. Example: height 60px, offset 20px and scaled padding.bottom 8px give a top
        // margin of -20 + 8 = -12.
        if (getMeasuredHeight() != this.lastMeasuredHeight) {
            this.lastMeasuredHeight = getMeasuredHeight();
            ViewParent parent = getParent();
            if (parent == null || !(parent instanceof LinearLayout)) {
                return;
            }
            LinearLayout linearLayout = (LinearLayout) parent;
            if (linearLayout.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) linearLayout.getLayoutParams()).topMargin = -Math.round((this.lastMeasuredHeight - getResources().getDimension(Dimens.baselineImageOffset)) / 2.0f) + Math.round(this.layoutInfo.padding.bottom * getResources().getDisplayMetrics().density);
            }
        }
    }
}
