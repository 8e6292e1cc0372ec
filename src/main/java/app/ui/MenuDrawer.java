/*
 * Drives a side menu that slides in from the left over the screen content. The menu's horizontal
 * translation is kept in offset, and the background view is moved by the opposite amount while the
 * menu container and overlay fade to match. Opening and closing run as value animations that
 * update offset on every frame. dragTo lets a touch handler place the menu directly, and while the
 * dragging flag is set the next animateShow or animateHide starts from that dragged position. When
 * a hide finishes, reset puts the views, the main view's accessibility and focus state, and the
 * flags back to closed, and helpers search the menu buttons for a screen action or a new-message
 * indicator.
 */
package app.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.screens.MenuListener;
import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.utils.ContentRelativeLayout;
import com.gardafen.members.sdk.views.MenuBackgroundView;
import com.gardafen.members.sdk.views.MenuButtonView;
import com.gardafen.members.sdk.views.ScreenScrollView;
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView;
import form.Dimens;
import form.ViewIds;

public final class MenuDrawer {

    /**
     * Length in milliseconds of both the show and the hide animation.
     */
    private final int animDuration = 250;
    /**
     * Current translationX of the menu in pixels; it runs from -MENU_WIDTH when hidden to
     * -MENU_INSET when open, and goes above that only while a drag is damped.
     */
    private float offset;
    private boolean open;
    private boolean animating;
    private boolean dragging;
    private Interpolator interpolator;
    private MenuListener menuListener;
    public ContentRelativeLayout contentLayout;
    private MenuBackgroundView backgroundView;
    public ViewGroup menuView;
    public ViewGroup menuContainer;
    public boolean dragEnabled;
    private ValueAnimator animator;
    private float density;
    public ScreenScrollView scrollView;
    private MainActivity activity;

    // Constructor
    public MenuDrawer(MainActivity activity, ViewGroup container) {

        // With factor 2 this curve returns input to the fourth power, so the menu container stays
        // faint until the menu is nearly open.
        this.interpolator = new AccelerateInterpolator(2f);
        this.activity = activity;
        this.density = activity.getResources().getDisplayMetrics().density;

        // Init views
        menuView = (ViewGroup) container.findViewById(ViewIds.MENU);
        // Starts the menu a full menu width to the left, off screen, before any animation runs.
        menuView.setTranslationX(-activity.getResources().getDimensionPixelSize(Dimens.MENU_WIDTH));
        backgroundView = (MenuBackgroundView) container.findViewById(ViewIds.MENU_BACKGROUND);

        contentLayout = (ContentRelativeLayout) this.activity.navigator.getContentRoot().findViewById(ViewIds.CONTENT_LAYOUT);
        contentLayout.attach(backgroundView, activity);

        menuContainer = (ViewGroup) container.findViewById(ViewIds.MENU_CONTAINER);
    }

    /**
     * Depth-first search that returns the first non-null indicator it finds. Menu buttons are not
     * searched inside; only other groups are descended into.
     */
    private FormTextLabelTextView findNewMessageIndicator(ViewGroup group) {

        for(int i = 0; i < group.getChildCount(); i ++) {

            View child = group.getChildAt(i);

            if(child instanceof MenuButtonView) {
                MenuButtonView menuButton = (MenuButtonView)child;
                FormTextLabelTextView label = menuButton.getNewMessageIndicator();

                if(label != null)
                    return label;
            }
            else if(child instanceof ViewGroup) {

                // A nested group without an indicator lets the search go on to the siblings after it.
                FormTextLabelTextView label = findNewMessageIndicator((ViewGroup)child);

                if(label != null)
                    return label;
            }
        }

        return null;
    }

    /**
     * Returns null until the first child of the container carries the menu content id, so callers
     * must be ready for null before the menu has been built.
     */
    public FormTextLabelTextView getNewMessageIndicator() {

        // Only search once the menu content is in place
        if(menuContainer.getChildCount() == 0 || menuContainer.getChildAt(0).getId() != ViewIds.MENU_CONTENT) return null;
        return findNewMessageIndicator(menuContainer);
    }

    /**
     * Only the direct children of the menu items group are checked, and the first button whose
     * action type is "screen" and whose value matches is selected through the listener. If no
     * button matches, or no listener is set, nothing happens.
     */
    public void openScreen(String screenName) {

        if(menuListener == null) return;

        ViewGroup menuGroup = (ViewGroup) menuContainer.findViewById(ViewIds.MENU_ITEMS);

        for(int i = 0; i < menuGroup.getChildCount(); i ++) {
            View child = menuGroup.getChildAt(i);

            if(child instanceof MenuButtonView) {
                MenuButtonView menuButton = (MenuButtonView)child;
                FormField field = menuButton.getField();

                if(field != null && field.action != null) {

                    FieldAction action = field.action;

                    if(action.type.equals("screen") && action.value.equals(screenName)) {

                        menuListener.selectItem(child);
                        return;
                    }
                }
            }
        }
    }

    // Animations
    public boolean animateShow() {

        // Refuses while any animation runs, while the navigator is busy or while the menu is
        // disabled, and returns false so the caller knows nothing started.
        if(animating || this.activity.navigator.isBusy) return false;

        if(!MainActivity.menuEnabled) return false;

        int menuDist = activity.getResources().getDimensionPixelSize(Dimens.MENU_SHOW_OFFSET);
        float dx;

        // After a drag the animation continues from where the finger left the menu; otherwise it
        // starts from MENU_SHOW_OFFSET to the left, and an already open menu is not reopened.
        if (dragging) {

            dx = offset;

        } else {

            if (open) return false;
            dx = (float) -menuDist;
        }

        dragging = false;

        // The first animation frame overwrites this translation with the start value dx.
        menuView.setTranslationX(-menuDist);
        menuView.setVisibility(View.VISIBLE);
        menuView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        activity.navigator.getMenuOverlay().setVisibility(View.VISIBLE);
        activity.navigator.getCurrentScreen().onMenuShowing();

        // Cancel previous animation
        if (animator != null && animator.isRunning()) {
            // Stops an animator that is still running, so two animators never write offset at the
            // same time.
            animator.cancel();
            animator = null;
        }

        // Animate
        animator = ValueAnimator.ofFloat(dx, -activity.getResources().getDimensionPixelSize(Dimens.MENU_INSET));
        // Eases out toward the open position, -MENU_INSET.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                offset = (Float) animation.getAnimatedValue();
                updateAlpha();
                menuView.setTranslationX(offset);
                backgroundView.setTranslationX(-offset);
            }
        });
        animator.start();
        // Set right after start so a second call is refused until onAnimationEnd clears the flag.
        animating = true;
        // The static isFirstRun flag is held false while the menu is moving and set true again
        // when the animation ends or reset runs.
        GardafenSdk.isFirstRun = false;

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Only a completed show marks the menu open and hides the main view from
                // accessibility services and focus.
                animating = false;
                GardafenSdk.isFirstRun = true;
                open = true;

                // Deactivate body view (a11y)
                activity.mainView.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

                activity.mainView.setDescendantFocusability(
                        ViewGroup.FOCUS_BLOCK_DESCENDANTS);

                activity.navigator.onMenuOpened();

                // SPECIAL a11y menu open announcement
                if (!GardafenSdk.isAnalyticsReady && GardafenSdk.isVoiceAssistantEnabled()) {

                    // 1st announcement
                    menuView.announceForAccessibility("Menu Open");

                    // Move to 1st item
                    menuListener.focusFirstItem();

                    // Move to 1st item again after a delay
                    activity.getHandler().postDelayed(new Runnable() {

                        // Focuses the first item a second time 700 ms later, after the first focus
                        // request and the announcement.
                        @Override
                        public void run() { menuListener.focusFirstItem(); }

                    }, 700);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
        });
        return true;
    }

    public void animateHide(final MainActivity.OnDoneCallback callback) {

        // The hide target is the full menu width, which puts the menu back to its hidden position.
        int menuDist = activity.getResources().getDimensionPixelSize(Dimens.MENU_WIDTH);

        // An early return here skips the callback, so a caller waiting on it is never called when
        // no animation runs.
        if (animating) return;

        float dx;

        if (dragging) {

            dx = offset;

        } else {

            // Without a drag, a menu that is not open is left alone; an open one is hidden
            // starting from the inset position.
            if (!open) return;
            dx = (float) -activity.getResources().getDimensionPixelSize(Dimens.MENU_INSET);
        }

        dragging = false;

        // Cancel previous animation
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }

        // Animate
        animator = ValueAnimator.ofFloat(dx, -menuDist);
        // No interpolator is set, so ValueAnimator's default curve applies, unlike the ease-out
        // used by the show animation.
        animator.setDuration(animDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                offset = (Float) animation.getAnimatedValue();
                updateAlpha();
                menuView.setTranslationX(offset);
                backgroundView.setTranslationX(-offset);
            }
        });
        animator.start();
        animating = true;
        GardafenSdk.isFirstRun = false;

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) { }

            @Override
            public void onAnimationRepeat(Animator animation) { }

            @Override
            public void onAnimationEnd(Animator animation) {

                // reset runs before the callback, so the callback already sees the menu closed,
                // hidden and with the main view active again.
                reset();

                if (callback != null)
                    callback.run();
            }

            @Override
            public void onAnimationCancel(Animator animation) { }
        });
    }

    public void notifyRefresh() {

        if(menuListener == null) return;
        menuListener.refresh();
    }

    public void reset() {

        // Puts the menu into the closed state whether or not an animation reached its end;
        // animateHide depends on this to finish a hide.
        animating = false;
        dragging = false;
        GardafenSdk.isFirstRun = true;
        activity.mainView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        activity.mainView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        open = false;
        int menuDist = activity.getResources().getDimensionPixelSize(Dimens.MENU_WIDTH);
        menuView.setTranslationX(-menuDist);
        // Mirrors the menu's -MENU_WIDTH, as every frame sets the background to -offset.
        backgroundView.setTranslationX(menuDist);
        activity.navigator.getMenuOverlay().setAlpha(0f);
        menuView.setVisibility(View.INVISIBLE);
        menuView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        activity.navigator.getMenuOverlay().setVisibility(View.GONE);
        activity.navigator.onMenuClosed();
        if(scrollView != null) scrollView.menuDragging = false;
    }

    public void dragTo(float x) {

        if(!MainActivity.menuEnabled) return;

        int menuDist = activity.getResources().getDimensionPixelSize(Dimens.MENU_INSET);
        // x is measured from the open position: x = 0 gives offset -MENU_INSET, negative x pulls
        // the menu left, and trueDx equals x again.
        float dx = x - (float) menuDist;
        dragging = true;
        menuView.setVisibility(View.VISIBLE);
        menuView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        activity.navigator.getMenuOverlay().setVisibility(View.VISIBLE);
        float trueDx = dx + menuDist;
        // This branch is taken for x > 0, a pull past the open position. x is converted to dp,
        // damped and converted back to pixels, so the menu moves at most 30 dp beyond open however
        // far the finger goes.
        if (dx > -menuDist) {

            // Dragging past the open position is damped
            trueDx /= density;
            float damped = density * dampen(trueDx);
            dx = (float) -menuDist + damped;
            offset = dx;
            menuView.setTranslationX(dx);
            backgroundView.setTranslationX(menuDist - damped);

        } else if (-dx >= activity.getResources().getDimensionPixelSize(Dimens.MENU_WIDTH)) {

            // Clamps a pull to the left at the fully hidden position.
            dx = -activity.getResources().getDimensionPixelSize(Dimens.MENU_WIDTH);
            offset = dx;
            menuView.setTranslationX(dx);
            backgroundView.setTranslationX(-offset);

        } else {

            offset = dx;
            menuView.setTranslationX(dx);
            backgroundView.setTranslationX(-offset);
        }

        updateAlpha();
    }

    private void updateAlpha() {

        // Share of the menu width that the menu is hidden beyond the open position. With a 300 px
        // width and a 20 px inset, offset -20 gives 0, and offset -170 gives 150 / 300 = 0.5,
        // which becomes 0.5 after the flip below.
        float percentage = (-offset - activity.getResources().getDimensionPixelSize(Dimens.MENU_INSET)) /
                activity.getResources().getDimensionPixelSize(Dimens.MENU_WIDTH);

        if (percentage < 0) {

            percentage = 0f;
        }

        // The share is turned into visibility, 1 when open. A damped pull past open gives a
        // negative share, which is clamped to 0 and so shows as 1.
        percentage = 1f - percentage;

        // The container fades along the curve set in the constructor, giving 0.5 → 0.0625, while
        // the overlay fades linearly.
        menuContainer.setAlpha(interpolator.getInterpolation(percentage));
        activity.navigator.getMenuOverlay().setAlpha(percentage);
    }

    private float dampen(float in) {

        // Starts with a slope of 0.95 and approaches 30 without reaching it: an input of 30 dp
        // gives 30 · (1 − 1 / 1.95) ≈ 14.6 dp.
        return (float) (30.0 * (1.0 - 1.0 / (0.95 * in / 30.0 + 1.0)));
    }

    // Getters / setters
    public float getOffset() {

        return offset;
    }

    public boolean isAnimating() {

        return animating;
    }

    public boolean isDragging() {

        return dragging;
    }

    public boolean isOpen() {

        return open;
    }

    public void setListener(MenuListener listener) {

        menuListener = listener;
    }

    public void setDragging(boolean dragging) {

        // Lets a touch handler mark a drag so the next animateShow or animateHide starts from the
        // current offset instead of a fixed position.
        this.dragging = dragging;
    }
}
