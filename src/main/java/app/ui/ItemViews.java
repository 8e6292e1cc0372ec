/*
 * Builds icon views from drawable names and finds the bottom margin that the last view in a
 * container leaves. getDrawableId turns a name into a resource id. createItemView and
 * createImageView return null when no drawable matches, so the caller adds nothing.
 * bottomMarginBefore looks at one child and unwraps a tagged item container by one level. It then
 * asks the view for its own getBottomMargin, using the first of its known types that matches.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.views.BaselineImageView;
import com.gardafen.members.sdk.views.BottomMarginLayout;
import com.gardafen.members.sdk.views.BottomMarginView;
import com.gardafen.members.sdk.views.ChatField;
import com.gardafen.members.sdk.views.ChatInputView;
import com.gardafen.members.sdk.views.ExtendedRetryButton;
import com.gardafen.members.sdk.views.RetryButton;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;

import app.typography.FieldLayout;
import widgets.ActionButton;
import form.ViewIds;

public final class ItemViews {
    /**
     * Wraps the field's image in a BaselineImageView sized to its content; the field itself is
     * handed to the view as well.
     */
    public static BaselineImageView createItemView(Context context, FormField field) {
        int drawableId = getDrawableId(context, field.image);
        // getIdentifier returns 0 when no drawable has that name. Callers get null and must handle
        // it.
        if (drawableId == 0) {
            return null;
        }
        BaselineImageView fieldItemView = new BaselineImageView(context, field);
        fieldItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fieldItemView.setImageResource(drawableId);
        return fieldItemView;
    }

    public static int bottomMarginOfLast(ViewGroup target) {
        // -1 selects the last child, so this is the margin below everything now in target.
        return bottomMarginBefore(target, -1);
    }

    /**
     * Returns the bottom margin of the child just before index. index -1 means the last child. Any
     * other index must be 1 to getChildCount(), or getChildAt returns null.
     */
    public static int bottomMarginBefore(ViewGroup target, int index) {
        View lastChild;
        // A null target or a FieldLayout contributes no margin. An empty container gets the
        // default margin.
        if (target == null || (target instanceof FieldLayout)) {
            return 0;
        }
        if (target.getChildCount() == 0) {
            return AppUtils.getDefaultMargin(target.getContext());
        }
        // Trace with three children: -1 picks child 2, index 2 picks child 1, index 3 picks child
        // 2.
        if (index == -1) {
            lastChild = target.getChildAt(target.getChildCount() - 1);
        } else {
            lastChild = target.getChildAt(index - 1);
        }
        // Containers tagged as item containers are looked into one level, and their last child
        // decides the margin. An empty container is measured itself.
        if (lastChild.getTag(ViewIds.itemsContainer) != null && (lastChild instanceof ViewGroup)) {
            ViewGroup lastItemsContainer = (ViewGroup) lastChild;
            // Only one level is unwrapped: if the inner last child is itself a tagged container,
            // that container is measured as it is.
            if (lastItemsContainer.getChildCount() > 0) {
                lastChild = lastItemsContainer.getChildAt(lastItemsContainer.getChildCount() - 1);
            }
        }
        // The checks run in this order and the first type that matches returns, so a view of
        // several listed types gets the margin of the earliest one.
        if (lastChild instanceof RetryButton) {
            // ExtendedRetryButton is checked inside the RetryButton branch so its own
            // getBottomMargin is used.
            if (lastChild instanceof ExtendedRetryButton) {
                return ((ExtendedRetryButton) lastChild).getBottomMargin();
            }
            return ((RetryButton) lastChild).getBottomMargin();
        } else if (lastChild instanceof BottomMarginView) {
            return ((BottomMarginView) lastChild).getBottomMargin();
        } else {
            if (lastChild instanceof ChatField) {
                return ((ChatField) lastChild).getBottomMargin();
            }
            if (lastChild instanceof BottomMarginLayout) {
                return ((BottomMarginLayout) lastChild).getBottomMargin();
            }
            if (lastChild instanceof ActionButton) {
                return ((ActionButton) lastChild).getBottomMargin();
            }
            if (lastChild instanceof FormTextLabelTextView) {
                return ((FormTextLabelTextView) lastChild).getBottomMargin();
            }
            if (lastChild instanceof FieldView) {
                return ((FieldView) lastChild).getBottomMargin();
            }
            if (lastChild instanceof ChatInputView) {
                return ((ChatInputView) lastChild).getBottomMargin();
            }
            // View types not listed here add no margin.
            return 0;
        }
    }

    /**
     * Only drawables in the app's own package are searched, by name at run time.
     */
    public static int getDrawableId(Context context, String drawableName) {
        // Resource names are lowercase with underscores. For example, "Icon-Check" becomes
        // "icon_check".
        return context.getResources().getIdentifier(drawableName.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
    }

    /**
     * Same lookup as createItemView, but the result is a plain ImageView that carries no field.
     */
    public static ImageView createImageView(Context context, String drawableName) {
        int drawableId = getDrawableId(context, drawableName);
        if (drawableId == 0) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        imageView.setImageResource(drawableId);
        return imageView;
    }
}
