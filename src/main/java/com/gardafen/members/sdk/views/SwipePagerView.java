/*
 * Implements a horizontal pager that keeps the current page and its neighbours attached as
 * children and moves them with translationX rather than by scrolling. The first layout at a new
 * width rebuilds the pages from the adapter, measures them to find the tallest, and places page 0
 * with its neighbours. Touch events update a velocity and a drag offset that is added to each
 * page's resting offset; on release, settle starts one of three animations, and the finishSwipe
 * methods then move the neighbours and update currentPage. Auto scroll posts a delayed runnable
 * that animates one page forward and schedules the next run; with two pages and looping on, one
 * view plays both neighbours, which needs special cases throughout.
 */
package com.gardafen.members.sdk.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.data.FieldOption;
import com.gardafen.members.sdk.data.FormField;

import app.typography.FieldRenderer;

import app.ui.VelocityTracker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class SwipePagerView extends FrameLayout implements VelocityTracker.SampleListener
{
    /**
     * Supplies the page views; read again on every width change.
     */
    private PageAdapter adapter;

    // velocity tracking
    boolean touching;
    /**
     * Touch samples from which VelocityTracker computes the fling velocity.
     */
    private LinkedList<VelocityTracker> touchHistory = new LinkedList<VelocityTracker>();
    /**
     * Last velocity computed; positive values lead settle to the page before, negative to the page
     * after.
     */
    private float flingVelocity;
    /**
     * Current finger displacement in pixels, added to every attached page's resting offset; 0 when
     * not dragging.
     */
    private float dragOffset;
    private float halfWidth;
    private float touchStartX;

    // animator
    private ValueAnimator settleAnimator;
    /**
     * Non-null while an auto advance runs; onTouchEvent ignores touches until it is cleared.
     */
    private ValueAnimator autoAdvanceAnimator;


    // Auto Scroll
    private boolean autoScroll;
    private Runnable autoScrollRunnable;
    private SwipeListeners.OnPositionChangedListener onPositionChangedListener;
    private SwipeListeners.OnScrollListener onScrollListener;

    // off screen pages
    private View nextView;
    /**
     * Resting translations captured when the pages were last rearranged; applyTranslations adds
     * dragOffset to them.
     */
    private float nextOffset;
    private View prevView;
    private float prevOffset;
    private View currentView;
    private float currentOffset;

    // general state
    private boolean loop;
    private int currentPage;
    private float density;
    /**
     * When false, a drag past the first or last page of a non-looping pager does not move at all.
     */
    boolean resistanceEnabled = true;

    /**
     * Velocity magnitude above which a release counts as a fling, whatever the drag distance.
     */
    private static final int FLING_SLOP = 80;

    protected List<View> pages = new ArrayList<View>();
    private int pageWidth;
    private Handler handler;
    private PageDotsView pageIndicator;
    private PageSwitchListener pageSwitchedListener;
    private Activity activity;

    interface PageSwitchListener {
        void onPageSwitched(int pageIndex);
    }

    /**
     * Tallest measured page, used as the pager's own height.
     */
    protected int maxPageHeight;

    /**
     * new Handler() binds to the constructing thread's looper, where the auto-scroll runnables
     * then run.
     */
    public SwipePagerView(Activity activity, boolean loop, boolean autoScroll, PageAdapter adapter)
    {
        super(activity);

        this.adapter = adapter;
        density = getResources().getDisplayMetrics().density;
        handler = new Handler();
        this.activity = activity;
        this.loop = loop;
        this.autoScroll = autoScroll;

        // Auto advance always moves forward, so it needs looping to get from the last page back to
        // page 0.
        if (autoScroll)
            this.loop = true;
    }

    /**
     * With width 1080, page 0 rests at 0, page 1 at 1080 and, when looping with more than two
     * pages, the last page at -1080. With two pages the last page is page 1, which is already
     * attached as the next view, so it is not added again.
     */
    private void layoutInitialPages()
    {
        if (pages.size() == 0)
        {
            return;
        }

        addView(pages.get(0));
        currentView = pages.get(0);
        if (pages.size() > 1)
        {
            addView(pages.get(1));
            pages.get(1).setTranslationX(pageWidth);
            nextView = pages.get(1);
            nextOffset = pageWidth;
        }
        if (loop)
        {
            if (pages.size() > 2)
            {
                View last = pages.get(pages.size() - 1);
                addView(last);
                last.setTranslationX(-pageWidth);
                prevView = last;
                prevOffset = -pageWidth;
            }
        }
    }

    /**
     * Rebuilds only when the width changes, e.g. on rotation; other layout passes return early and
     * keep the current page and drag state.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        if (getWidth() == pageWidth)
        {
            return;
        }

        pageWidth = getWidth();
        maxPageHeight = 0;
        halfWidth = pageWidth / 2f;

        // The old views and page list are dropped before createPages, and the page index reset to
        // 0 notifies the page listener.
        removeAllViews();
        pages.clear();
        setCurrentPage(0);

        // drop pending auto-scroll callbacks
        handler.removeCallbacksAndMessages(null);

        // creates the pages from the adapter
        createPages();

        layoutInitialPages();
        updatePageIndicator();
        if (this.autoScroll)
        {
            scheduleAutoScroll();
        }
    }

    /**
     * Runs once a forward animation ends. The page index advances, or wraps to 0 when looping; the
     * old previous view is removed, the current view becomes the previous one and the next view
     * becomes current. The page after the new current one, or page 0 when looping, is attached at
     * +pageWidth.
     */
    private void finishSwipeForward()
    {
        if (currentPage + 1 < pages.size())
        {
            setCurrentPage(currentPage + 1);
        }
        else if (loop)
        {
            setCurrentPage(0);
        }

        // move offscreen pages
        if (prevView != null)
        {
            removeView(prevView);
        }
        // Its offset is taken from where the animation left it, about -pageWidth.
        prevView = currentView;
        prevOffset = currentView.getTranslationX();
        // With two looping pages the old current page is about to be attached again as the next
        // view, so it is removed here and no previous view is kept.
        if (loop)
        {
            if (pages.size() == 2)
            {
                // remove extra view
                removeView(prevView);
                prevView = null;
            }
        }
        currentView = nextView;
        currentOffset = currentView.getTranslationX();
        // Sets up the page after the new current one; without it and without looping, there is no
        // next view.
        if (pages.size() > currentPage + 1)
        {
            addView(pages.get(currentPage + 1));
            nextView = pages.get(currentPage + 1);
            nextView.setTranslationX(pageWidth);
            nextOffset = pageWidth;
        }
        else if (loop)
        {
            addView(pages.get(0));
            nextView = pages.get(0);
            nextView.setTranslationX(pageWidth);
            nextOffset = pageWidth;
        }
        else
        {
            nextView = null;
        }

        settleAnimator = null;

        if (onPositionChangedListener != null)
            onPositionChangedListener.onPositionSettled();
    }

    /**
     * Mirrors finishSwipeForward for the backward direction: the index goes down or wraps to the
     * last page, the next view is removed, the current view becomes next, and the previous view
     * becomes current.
     */
    private void finishSwipeBackward()
    {
        if (currentPage > 0)
        {
            setCurrentPage(currentPage - 1);
        }
        else if (loop)
        {
            setCurrentPage(pages.size() - 1);
        }

        // move offscreen pages
        if (nextView != null)
        {
            removeView(nextView);
        }
        // Its offset is about +pageWidth, the end value of animateToPageBefore.
        nextView = currentView;
        nextOffset = nextView.getTranslationX();
        currentView = prevView;
        // With two looping pages the view shown as the previous page was the next view and has
        // just been removed, so it is attached again as the current page; its translation of about
        // 0 is kept.
        if (loop)
        {
            if (pages.size() == 2)
            {
                // add missing view
                addView(pages.get(currentPage));
                currentView = pages.get(currentPage);
            }
        }
        currentOffset = currentView.getTranslationX();
        // With two looping pages the new next view already plays both neighbours, so no previous
        // view is attached.
        if (loop && pages.size() == 2)
        {
            settleAnimator = null;
            return;
        }
        // Attaches the page before the new current one at -pageWidth, or the last page when
        // looping from page 0.
        if (currentPage > 0)
        {
            addView(pages.get(currentPage - 1));
            prevView = pages.get(currentPage - 1);
            prevView.setTranslationX(-pageWidth);
            prevOffset = -pageWidth;
        }
        else if (loop)
        {
            addView(pages.get(pages.size() - 1));
            prevView = pages.get(pages.size() - 1);
            prevView.setTranslationX(-pageWidth);
            prevOffset = -pageWidth;

        }
        else
        {
            prevView = null;
        }
        settleAnimator = null;

        if (onPositionChangedListener != null)
            onPositionChangedListener.onPositionSettled();
    }

    /**
     * Also reports position as current translation divided by width, e.g. -540/1080 = -0.5. Each
     * page gets a value: the current page gets its slide fraction, the neighbour in the drag
     * direction gets the remainder (wrapping at the ends when looping), and all other pages get 0.
     * E.g. width 1080 with the current page at -270 gives 0.75 and 0.25 to the next page.
     */
    private void updatePageIndicator()
    {
        // Without pages there is no current view to show.
        if (pageIndicator == null || currentView == null)
        {
            return;
        }

        if (onPositionChangedListener != null)
        {
            float val = this.currentView.getTranslationX();
            float position = val / this.pageWidth;
            onPositionChangedListener.onPositionChanged(position);
        }

        float[] values = new float[pages.size()];
        float progress = getSlideFraction(currentView);
        for (int i = 0; i < pages.size(); i++)
        {
            values[i] = 0f;
            if (i == currentPage)
            {
                values[i] = progress;
            }
            else if (i == currentPage + 1 && dragOffset < 0)
            {
                values[i] = 1f - progress;
            }
            else if (i == currentPage - 1 && dragOffset > 0)
            {
                values[i] = 1f - progress;
            }
            else if (loop && dragOffset < 0 && currentPage == pages.size() - 1)
            {
                values[0] = 1f - progress;
            }
            else if (loop && dragOffset > 0 && currentPage == 0)
            {
                values[pages.size() - 1] = 1f - progress;
            }
        }
        pageIndicator.setValues(values);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Any new touch cancels the pending auto advance; settle schedules it again on release.
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            handler.removeCallbacks(autoScrollRunnable);
        }

        // Returning false while a page animation runs means the rest of that gesture is not
        // delivered here.
        if (settleAnimator != null || autoAdvanceAnimator != null)
        {
            return false;
        }

        // Updated on every event that yields a velocity, so settle uses the latest value.
        Float velocity = VelocityTracker.velocityFromEvent(ev, touchHistory, this, density);
        if (velocity != null)
        {
            flingVelocity = velocity;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                updateDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
                touching = false;
                settle();
                break;
            // A cancel settles from its last position and returns before the intercept request
            // below.
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                updateDrag(ev);
                settle();
                return true;
        }

        // keep the parent from intercepting while dragging
        if (dragOffset != 0)
            requestDisallowInterceptTouchEvent(true);
        else
            requestDisallowInterceptTouchEvent(false);

        return true;
    }

    /**
     * The LinearLayout params fit the vertical box that create places the pager in.
     */
    private void applyLayoutHeight()
    {
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxPageHeight));
    }

    /**
     * The offset left over from the previous gesture is cleared, so a tap does not settle again.
     */
    private void onTouchDown(MotionEvent ev)
    {
        touching = true;
        touchStartX = ev.getX();
        // A new gesture starts undragged; the last one's offset is already settled.
        dragOffset = 0;

        // A pending scroll listener is told once that scrolling was cancelled and is then dropped,
        // so it is not told again.
        if (onScrollListener != null)
        {
            onScrollListener.onScrollCancelled();
            onScrollListener = null;
        }
    }

    /**
     * The finger moves the pages freely when looping, or when it does not push past an end (at
     * page 0 only a leftward drag is free, at the last page only a rightward drag). Past an end
     * the distance is damped in dp; e.g. density 2 and 200 px rightward at page 0 is 100 dp, about
     * 22.8 dp after damping, or 45.6 px.
     */
    private void updateDrag(MotionEvent ev)
    {
        // A single page never moves.
        if (this.pages.size() < 2)
        {
            this.dragOffset = 0;
        }
        else if (loop || (currentPage != 0 || (ev.getX() - touchStartX) < 0) && (currentPage != pages.size() - 1 || (ev.getX() - touchStartX) > 0))
        {
            this.dragOffset = ev.getX() - touchStartX;
        }
        else
        {
            if (resistanceEnabled)
            {
                float diff = Math.abs(ev.getX() - touchStartX) / density;
                float nextDf = applyResistance(diff);
                nextDf = nextDf * density;
                if (ev.getX() - touchStartX > 0)
                {
                    this.dragOffset = nextDf;
                }
                else
                {
                    this.dragOffset = -nextDf;
                }
            }
            else
            {
                this.dragOffset = 0;
            }
        }

        applyTranslations();
    }

    // y = (1 - 1 / (x * .95 / max + 1)) * max
    private float applyResistance(float xin)
    {
        // The output rises from 0 and stays below 30 however far the finger goes; e.g. 10 dp gives
        // about 7.2 dp.
        double resistance = 30f; // max
        double slope = .95d;
        double num = xin * slope / resistance;
        double den = num + 1d;
        double inv = 1f / den;
        double linv = 1f - inv;
        double resisted = linv * resistance;
        float output = (float) resisted;

        return output;
    }

    /**
     * Auto scroll is rescheduled on every release, even without a drag. A fling past FLING_SLOP
     * turns the page whatever the distance: positive velocity goes to the page before
     * (animateToPageBefore), negative to the page after (animateToPageAfter), unless that end has no page
     * and loop is off. Otherwise more than half a width decides; e.g. width 1080, a drag of -600
     * moves to the page after and -400 snaps back.
     */
    private void settle()
    {
        if (autoScroll)
            scheduleAutoScroll();

        // A release without a drag, such as a tap, starts no animation.
        if (this.dragOffset == 0)
        {
            return;
        }
        if (flingVelocity > FLING_SLOP && (loop || currentPage != 0))
        {
            animateToPageBefore();
        }
        else if (flingVelocity < -FLING_SLOP && (loop || currentPage != pages.size() - 1))
        {
            animateToPageAfter();
        }
        else if (dragOffset < -halfWidth)
        {
            animateToPageAfter();
        }
        else if (-dragOffset < -halfWidth)
        {
            // This means dragOffset is more than half a width to the right; e.g. width 1080 and a
            // drag of +600 goes to the page before.
            animateToPageBefore();
        }
        else
        {
            snapBack();
        }
    }

    /**
     * Moves dragOffset from 0 to -pageWidth over 500 ms through applyTranslations, the same path a
     * finger drag takes. When it ends without a finger down, the pages are shifted forward and the
     * next run is scheduled; if a finger is down, neither happens.
     */
    private void autoAdvance()
    {
        if (onScrollListener != null)
        {
            onScrollListener.onScrollCancelled();
            onScrollListener = null;
        }
        autoAdvanceAnimator = ValueAnimator.ofFloat(0, -pageWidth);
        autoAdvanceAnimator.setDuration(500);
        autoAdvanceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                dragOffset = (Float) animation.getAnimatedValue();
                applyTranslations();
            }
        });
        autoAdvanceAnimator.start();
        autoAdvanceAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }

            // Cleared first so that touches are accepted again even when the pages are not
            // shifted.
            @Override
            public void onAnimationEnd(Animator animation)
            {
                autoAdvanceAnimator = null;
                if (!touching)
                {
                    finishSwipeForward();
                    scheduleAutoScroll();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }
        });
    }

    /**
     * Animates over 100 ms from the current drag offset to +pageWidth while the previous view
     * follows one width behind. finishSwipeBackward then rearranges the pages.
     */
    private void animateToPageBefore()
    {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, pageWidth);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float val = (Float) animation.getAnimatedValue();
                currentView.setTranslationX(val);
                if (prevView != null)
                {
                    prevView.setTranslationX(val - pageWidth);
                }
                // With two looping pages the next view plays the previous page, so it follows from
                // the left.
                if (loop && pages.size() == 2)
                {
                    nextView.setTranslationX(val - pageWidth);
                }
                updatePageIndicator();
            }
        });
        settleAnimator.start();
        settleAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator arg0)
            {
            }

            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animator arg0)
            {
                finishSwipeBackward();
            }

            @Override
            public void onAnimationCancel(Animator arg0)
            {
            }
        });
    }

    /**
     * Animates over 100 ms from the current drag offset to -pageWidth with the next view one width
     * behind, then calls finishSwipeForward.
     */
    private void animateToPageAfter()
    {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, -pageWidth);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float val = (Float) animation.getAnimatedValue();
                currentView.setTranslationX(val);
                nextView.setTranslationX(val + pageWidth);
                updatePageIndicator();
            }
        });
        settleAnimator.start();
        settleAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }

            @Override
            public void onAnimationStart(Animator arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animator arg0)
            {
                finishSwipeForward();
            }

            @Override
            public void onAnimationCancel(Animator arg0)
            {
            }
        });
    }

    /**
     * Animates over 100 ms back to offset 0 with both neighbours following; the page index and
     * views do not change.
     */
    private void snapBack()
    {
        settleAnimator = ValueAnimator.ofFloat(dragOffset, 0);
        settleAnimator.setDuration(100);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float val = (Float) animation.getAnimatedValue();
                currentView.setTranslationX(val);
                if (prevView != null)
                {
                    prevView.setTranslationX(val - pageWidth);
                }
                if (nextView != null)
                {
                    nextView.setTranslationX(val + pageWidth);
                }
                updatePageIndicator();
            }
        });
        settleAnimator.start();
        settleAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator arg0)
            {
            }

            @Override
            public void onAnimationRepeat(Animator arg0)
            {
            }

            @Override
            public void onAnimationEnd(Animator arg0)
            {
                // Clearing the animator lets onTouchEvent accept touches again.
                settleAnimator = null;
                if (onPositionChangedListener != null)
                {
                    onPositionChangedListener.onPositionSettled();
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0)
            {
            }
        });
    }

    /**
     * Each attached view goes to its resting offset plus the drag offset, and the page indicator
     * is refreshed.
     */
    private void applyTranslations()
    {
        // move views
        if (currentView != null)
        {
            currentView.setTranslationX(currentOffset + dragOffset);
        }
        if (nextView != null)
        {
            // With two looping pages and a rightward drag, the single neighbour has to come from
            // the left; e.g. width 1080 and a drag of 300 puts it at -780.
            if (loop && this.pages.size() == 2 && this.dragOffset > 0)
            {
                nextView.setTranslationX((-pageWidth + this.dragOffset));
            }
            else
            {
                nextView.setTranslationX(nextOffset + dragOffset);
            }
        }
        if (prevView != null)
        {
            prevView.setTranslationX(prevOffset + dragOffset);
        }
        updatePageIndicator();
    }

    /**
     * Returns 1 at rest and 0 one full width away; e.g. -270 of 1080 gives 0.75. Returns 0 before
     * the first layout, so there is no division by zero.
     */
    private float getSlideFraction(View v)
    {
        if (pageWidth == 0)
        {
            return 0;
        }
        return 1f - Math.abs(v.getTranslationX()) / pageWidth;
    }

    /**
     * Every index change notifies the page listener, including the reset to 0 during a rebuild.
     */
    private void setCurrentPage(int page)
    {
        this.currentPage = page;

        if (pageSwitchedListener != null)
        {
            pageSwitchedListener.onPageSwitched(page);
        }
    }

    /**
     * Each page is measured at the exact pager width with unbounded height, which raises
     * maxPageHeight to the tallest page.
     */
    private void createPages()
    {
        for (View v : adapter.getPages())
        {
            measurePage(v);

            // A hardware layer lets translations move a cached image of the page rather than
            // redraw it.
            v.setLayerType(LAYER_TYPE_HARDWARE, null);
            pages.add(v);
        }

        // Posted because this runs inside onLayout, and setting new layout params there would
        // request another layout during the current pass.
        scheduleHeightUpdate();
    }

    protected void measurePage(View v)
    {
        int widthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        v.measure(widthSpec, heightSpec);
        if (v.getMeasuredHeight() > maxPageHeight)
        {
            maxPageHeight = v.getMeasuredHeight();
        }
    }

    protected void scheduleHeightUpdate()
    {
        getHandler().post(() -> applyLayoutHeight());
    }

    /**
     * The pager of a field: a page with the text of each option, and the page dots below it.
     */
    public static boolean create(Activity activity, ViewGroup parent, FormField field, int index)
    {
        final List<View> optionPages = new ArrayList<View>();
        for (FieldOption option : field.options)
        {
            TextView page = new TextView(activity);
            page.setText(option.text);
            optionPages.add(page);
        }
        // Looping and auto scroll are both off; the adapter returns the same list each time, so a
        // rebuild reuses these TextViews.
        SwipePagerView pager = new SwipePagerView(activity, false, false, () -> optionPages);
        PageDotsView dots = new PageDotsView(activity);
        dots.setPagesCount(optionPages.size());
        pager.setPageIndicator(dots);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(pager);
        box.addView(dots);
        // The field refers to the box holding pager and dots, not to the pager itself.
        field.view = box;
        FieldRenderer.attacher.attach(box, parent, index);
        return true;
    }

    /** Auto scroll runs only while the pager is in a window, and starts again when it is back. */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (autoScroll)
            scheduleAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removes the pending run; onAttachedToWindow schedules a new one.
        handler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }

    public void setPageIndicator(PageDotsView dots)
    {
        this.pageIndicator = dots;
    }

    /**
     * Lets VelocityTracker drop stale entries from touchHistory when it samples.
     */
    @Override
    public void onSample()
    {
        VelocityTracker.dropStale(touchHistory);
    }

    public void setPageSwitchedListener(PageSwitchListener listener)
    {
        this.pageSwitchedListener = listener;
    }

    public void setOnPositionChangedListener(SwipeListeners.OnPositionChangedListener onPositionChangedListener)
    {
        this.onPositionChangedListener = onPositionChangedListener;
    }

    public void setOnScrollListener(SwipeListeners.OnScrollListener onScrollListener)
    {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Does nothing with fewer than two pages or out of a window. Any pending run is removed first,
     * so at most one is queued; it fires after 5000 ms.
     */
    private void scheduleAutoScroll()
    {
        if (pages.size() < 2 || !isAttachedToWindow())
            return;
        handler.removeCallbacks(autoScrollRunnable);
        // A new runnable on each call; the field must point to the queued one so the removals
        // elsewhere can find it.
        autoScrollRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                autoAdvance();
            }
        };

        handler.postDelayed(autoScrollRunnable, 5000);
    }
}
