/*
 * An image button that swaps between two icons through setMicMode. During dictation it scales
 * itself and fades in a grey disc behind the icon, both driven by the voice levels passed to
 * setMicScale.
 */
package com.gardafen.members.sdk.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageButton;

import com.gardafen.members.sdk.MainActivity;

import form.DrawableRes;
import screens.ChatScreen;

/**
 * The chat composer's button: a microphone while the field is blank, a send arrow once text is
 * typed. While dictating, the voice level swells the icon and a shade behind it.
 */
public class SendMicButton extends AppCompatImageButton {
	private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean micMode;
	private float micScale = 1f;

	public SendMicButton(MainActivity activity, ChatScreen chatScreen) {
		super(activity);
		setBackgroundColor(Color.TRANSPARENT);
		setScaleType(ScaleType.FIT_CENTER);
		shadePaint.setColor(Color.GRAY);
		// The shade starts invisible, so onDraw skips the circle.
		shadePaint.setAlpha(0);
	}

	public void setMicMode(boolean mic) {
		micMode = mic;
		setImageResource(mic ? DrawableRes.micOn : DrawableRes.sendIcon);
	}

	public boolean isMicMode() {
		return micMode;
	}

	/**
	 * The recognizer's voice level in dB (about -2 to 10): 0 dB and below leave the icon at its size,
	 * 10 dB makes it half again as big, with a shade as strong.
	 */
	public void setMicScale(float rmsdB) {
		// Clamps the level to 0..10 dB and maps it onto a scale of 1 to 1.5: 4 dB gives 1.2, and
		// the alpha below becomes round(0.2 × 2 × 255) = 102.
		micScale = 1f + Math.max(0f, Math.min(rmsdB, 10f)) / 20f;
		setScaleX(micScale);
		setScaleY(micScale);
		setShadeAlpha(Math.round((micScale - 1f) * 2f * 255f));
	}

	/** The size the voice level gives the icon (1 when silent). */
	public float getMicScale() {
		return micScale;
	}

	/** The shade behind the icon, 0 (none) to 255. */
	public void setShadeAlpha(int alpha) {
		shadePaint.setAlpha(alpha);
		// invalidate makes onDraw paint the new shade.
		invalidate();
	}

	/** Back to the icon's own size after dictation. */
	public void reset() {
		micScale = 1f;
		setScaleX(1f);
		setScaleY(1f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shadePaint.getAlpha() > 0) {
			// The disc is drawn before super so the icon lies on top of it; its diameter is the
			// view's shorter side.
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, shadePaint);
		}
		super.onDraw(canvas);
	}
}
