/*
 * Maps a 0 to 100 progress onto a field's options and reports changes to a single listener,
 * telling user changes from code changes through progressSetFromCode. Any progress change or
 * released drag marks the slider as chosen, and only after that does getFieldValue return a value.
 * The parent view calls drawMarks to paint the option marks, and setErrorStatus repaints the
 * track, thumb and marks in red.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.SeekBar;

import com.gardafen.members.sdk.data.FormField;

import app.ui.ColorResolver;

/**
 * The slider of a SliderField: its range is spread evenly over the field's options, a mark is
 * painted under each one, and the value is the option nearest the thumb once one was chosen.
 */
public class SeekBarView extends SeekBar {
	/** Set just before code changes the progress, so that change is not taken for the user's. */
	public boolean progressSetFromCode;
	private final FormField field;
	private boolean chosen;
	private boolean errorStatus;
	private OnSeekBarProgressChangeListener listener;
	private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SeekBarView(Context context, FormField field) {
		super(context);
		this.field = field;
		setMax(100);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The flag is read and cleared at once, so it covers exactly one change; the
				// listener's third argument is true unless the flag was set.
				boolean fromCode = progressSetFromCode;
				progressSetFromCode = false;
				// A change set from code counts as chosen too.
				chosen = true;
				if (listener != null) {
					listener.onProgressChanged(SeekBarView.this, progress, !fromCode);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				chosen = true;
			}
		});
		refreshStyle();
	}

	public void setOnSeekBarProgressChangeListener(OnSeekBarProgressChangeListener listener) {
		this.listener = listener;
	}

	/** The position of the option nearest the thumb (0 with fewer than two options). */
	public int getFieldScore() {
		int steps = field.options.size() - 1;
		// Rounds the progress fraction onto the option steps: with three options, progress 30
		// gives round(0.6) = 1, and progress 25 gives round(0.5) = 1.
		return steps < 1 ? 0 : Math.round((float) getProgress() / getMax() * steps);
	}

	/** The value of the chosen option, null before one is chosen. */
	public Object getFieldValue() {
		if (!chosen || field.options.isEmpty()) {
			return null;
		}
		return field.options.get(getFieldScore()).value;
	}

	public boolean isValueValid() {
		return getFieldValue() != null;
	}

	public void setErrorStatus(boolean hasError) {
		errorStatus = hasError;
		refreshStyle();
	}

	/** The field's colour on the track and thumb, red while in error. */
	public void refreshStyle() {
		// The red is the same colour as FormContainer's ERROR border.
		int color = errorStatus ? Color.rgb(201, 49, 26) : ColorResolver.resolveColor(getContext(), field.color);
		setProgressTintList(ColorStateList.valueOf(color));
		setThumbTintList(ColorStateList.valueOf(color));
	}

	/** Paints a mark for each option on the parent's canvas, under the track (top is this view's top there). */
	public void drawMarks(FormField field, Canvas canvas, int top) {
		int count = field.options.size();
		if (count < 2) {
			return;
		}
		float radius = 3 * getResources().getDisplayMetrics().density;
		float left = getLeft() + getPaddingLeft();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float y = top + getHeight() / 2f;
		markPaint.setColor(errorStatus ? Color.rgb(201, 49, 26) : Color.GRAY);
		for (int i = 0; i < count; i++) {
			// The marks share the padded track width evenly: three options over 200 px fall at 0,
			// 100 and 200 px from its left.
			canvas.drawCircle(left + width * i / (count - 1), y, radius, markPaint);
		}
	}
}
