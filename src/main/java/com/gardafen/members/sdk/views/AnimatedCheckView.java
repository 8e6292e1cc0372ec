/*
 * Draws a green check mark in a 20dp square as two stroked line segments, and reveals it by
 * animating the dash phase of the stroke. The constructor sets up the paint, the path and a dash
 * pattern sized to cover the whole path. startAnimation shows the view and runs a 250 ms animator.
 * Each animation frame installs a new DashPathEffect and invalidates, and onDraw strokes the path
 * with whatever effect is current.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public final class AnimatedCheckView extends View {

    private ValueAnimator animator;
    private Paint paint = new Paint();
    private Path path = new Path();
    private float[] dashIntervals;

    public AnimatedCheckView(Context theContext) {
        super(theContext);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        final Resources res = getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        final float density = metrics.density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.3f*density);
        paint.setAntiAlias(true);
        paint.setColor(0xFF008400);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Each dash interval is 27dp, just longer than the path itself (about 9.0dp for the first
        // stroke plus 17.9dp for the second, roughly 26.9dp), so one "on" interval covers the
        // whole check.
        float lineLength = 27f*density;
        dashIntervals = new float[]{lineLength, lineLength};

        int size =  Math.round(20f * density);
        setLayoutParams(new ViewGroup.LayoutParams(size, size));

        path.moveTo(1f*density, 10f*density);
        path.lineTo(7.25f*density, 16.5f*density);
        path.lineTo(19f*density, 3f*density);
    }

    public void startAnimation() {
        setVisibility(View.VISIBLE);
        // Cancelling a running animation first keeps two animators from writing path effects into
        // the same paint.
        if(animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // The phase runs from 27dp down to 0. At 27dp the "off" interval lies over the whole path,
        // so nothing shows. As the phase shrinks, the stroke appears from the path start, and at 0
        // the full check is drawn.
        animator = ValueAnimator.ofFloat(dashIntervals[0], 0f);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // A DashPathEffect fixes its phase when it is built, so each frame needs a new
                // instance.
                paint.setPathEffect(new DashPathEffect(dashIntervals, (float) animation.getAnimatedValue()));
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

}
