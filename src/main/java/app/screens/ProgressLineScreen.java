/*
 * Draws a vertical line down the step bullets of the container, from the first FormBulletView to
 * the last, with opacity tied to progress. findStepViews records those two bullets and
 * computeMaxProgress takes the highest percent from their StepTags.Step tags. onProgressChanged
 * and onAnimationEnd then swap the container's drawer lambda and invalidate it, so the next draw
 * calls drawProgressLine with a new alpha. onScreenBound turns on drawing for the container and
 * sets up the paint.
 */
package app.screens;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.FormBulletView;

import form.Dimens;

import java.util.HashMap;

import events.ActivityKey;
import events.ActivityType;
import screens.ScreenController;
import screens.StepTags;

public final class ProgressLineScreen extends ScreenController {

    /**
     * Only ever grows, so it ends up as the largest step percent seen across calls.
     */
    private float maxProgress = 0;

    private Paint linePaint = new Paint();

    private View firstStepView = null;

    private View lastStepView = null;

    private Rect lineBounds = new Rect();



    private void drawStartLine(final Canvas canvas)
    {
        drawProgressLine(canvas, 0f);
    }

    /**
     * A higher percent gives a fainter line: 1 is fully transparent and 0 is fully opaque.
     */
    private void drawPartialLine(final float percent, final Canvas canvas)
    {
        drawProgressLine(canvas, 1 - percent);
    }

    private void drawEndLine(final Canvas canvas)
    {
        drawProgressLine(canvas, 1f);
    }



    private void drawProgressLine(final Canvas canvas, final float alpha) {

        // The alpha fraction is scaled to 0–255; 0.25 gives 63.75, which rounds to 64.
        linePaint.setAlpha( Math.round(alpha * 255) );

        final float margin = activity.getResources().getDimensionPixelSize(
            Dimens.lineMargin
        );
        final float middle = activity.getResources().getDimensionPixelSize(
            Dimens.circleSize
        ) / 2f;

        // The line runs at the bullets' horizontal center, one circle radius plus the margin from
        // the left.
        final float x = middle + margin;

        float startY = 0f;
        float endY = 0f;

        // The container's top is read into lineBounds and saved before the same Rect is reused for
        // the bullet rectangles.
        container.getGlobalVisibleRect(lineBounds);

        final float containerTop = lineBounds.top;

        if (firstStepView != null) {
            firstStepView.getGlobalVisibleRect(lineBounds);
            // Bullet centers are measured against the container's on-screen top; if a bullet is
            // missing, its end stays at 0.
            startY = lineBounds.centerY() - containerTop;
        }

        if (lastStepView != null) {
            lastStepView.getGlobalVisibleRect(lineBounds);
            endY = lineBounds.centerY() - containerTop;
        }

        if (scrollView != null) {
            // Adding the scroll offset turns on-screen positions into container content
            // coordinates, so the line stays on the bullets while scrolled.
            startY += scrollView.getScrollY();
            endY += scrollView.getScrollY();
        }

        canvas.drawLine(x, startY, x, endY, linePaint);
    }

    @Override
    public void findStepViews()
    {
        View stepView;

        final int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            stepView = container.getChildAt(i);

            if (stepView instanceof FormBulletView) {
                // The first bullet is kept once, while lastStepView is overwritten on each match
                // and ends on the final bullet.
                if (firstStepView == null) {
                    firstStepView = stepView;
                }
                lastStepView = stepView;
            }
        }
    }

    @Override
    public void onProgressChanged(float percentComplete) {
        // Below maxProgress the start line is drawn with alpha 0, so nothing shows.
        if (percentComplete < maxProgress) {
            // keep the line hidden
            container.drawer = (canvas) -> drawStartLine(canvas);
        } else {
            float percent = 100 - percentComplete;
            float max = 100 - maxProgress;
            // Maps progress above maxProgress to a fade factor: with maxProgress 60 and
            // percentComplete 80, percent is 20, max is 40 and progress is 0.5, giving half
            // opacity; 100 gives 0, which is opaque.
            float progress = percent / max;

            container.drawer = (canvas) -> drawPartialLine(progress, canvas);
        }
        container.invalidate();
    }

    @Override
    public void onAnimationEnd(ActivityType type, HashMap<ActivityKey, Object> map)
    {
        // When the animation ends, the line is drawn fully opaque.
        container.drawer = (canvas) -> drawEndLine(canvas);
        container.invalidate();
    }

    @Override
    public void computeMaxProgress() {
        final int count = container.getChildCount();
        float percent;

        View child;
        Object tag;

        for (int i = 0; i < count; i++) {
            child = container.getChildAt(i);

            if (child instanceof FormBulletView) {
                tag = child.getTag();

                if (tag instanceof StepTags.Step) {
                    percent = ((StepTags.Step) tag).percent;
                    if (percent > maxProgress) {
                        maxProgress = percent;
                    }
                }
            }
        }
    }

    @Override
    public void onScreenBound(final FormScreen screen) {
        super.onScreenBound(screen);

        // ViewGroups skip their own draw pass by default; this turns it back on for the container.
        container.setWillNotDraw(false);

        // This color int carries no alpha byte, and drawProgressLine sets the alpha before each
        // draw.
        linePaint.setColor(0xafbbc7);
        linePaint.setStyle(Paint.Style.STROKE);
        // 2.5 dp is converted to pixels, so a density of 2 gives a 5 px stroke.
        linePaint.setStrokeWidth(2.5f * activity.getResources().getDisplayMetrics().density);
        linePaint.setAntiAlias(true);
    }

}
