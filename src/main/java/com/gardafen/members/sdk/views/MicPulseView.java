/*
 * Draws one expanding, fading red ring whose size follows micButton.getMicScale() on every frame.
 * A repeating one-second animator drives phase from 0 to 1 and invalidates the view each step.
 * stopAnimation cancels the animator, and after that onDraw draws nothing.
 */
package com.gardafen.members.sdk.views;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.gardafen.members.sdk.MainActivity;

/**
 * Rings that pulse out from the microphone while dictation runs; they grow with the voice level
 * that the send button shows. The pulse starts with the view and runs until stopAnimation.
 */
public class MicPulseView extends View {
	private final SendMicButton micButton;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
	private float phase;

	public MicPulseView(MainActivity activity, SendMicButton micButton) {
		super(activity);
		this.micButton = micButton;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * activity.getResources().getDisplayMetrics().density);
		ringPaint.setColor(Color.RED);
		pulse.setDuration(1000L);
		pulse.setRepeatCount(ValueAnimator.INFINITE);
		pulse.addUpdateListener(animation -> {
			phase = (Float) animation.getAnimatedValue();
			invalidate();
		});
		pulse.start();
	}

	public void stopAnimation() {
		pulse.cancel();
		// After cancel, isRunning is false, so this redraw clears the ring.
		phase = 0f;
		invalidate();
	}

	/** One ring, from the button's edge outwards, fading as it grows. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!pulse.isRunning()) {
			return;
		}
		// Example: a 200×120 view at mic scale 1 gives base 60, so the radius grows from 30 at
		// phase 0 to 60 at phase 1 while alpha falls from 255 to 0.
		float base = Math.min(getWidth(), getHeight()) / 2f * micButton.getMicScale();
		ringPaint.setAlpha(Math.round((1f - phase) * 255f));
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, base * (1f + phase) / 2f, ringPaint);
	}
}
