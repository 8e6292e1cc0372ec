/*
 * Draws a row of page dots, each colored by blending a grey inactive color toward the active dot
 * color by that page's entry in values. setPagesCount resizes the view and resets values so that
 * only the first dot is fully active.
 */
package com.gardafen.members.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import app.ui.ColorResolver;

import form.Colors;
import form.Dimens;

public final class PageDotsView extends View {
	private float dotRadius;
	private int dotSize;
	private int dotSpacing;
	private int dotColor;
	private Paint paint;
	private int pagesCount = 1;
	float[] values = {1f};
	private int inactiveColor = 0xFFBEBEBE;

	public PageDotsView(Context context) {
		super(context);
		paint = new Paint();
		init(context);
	}

	private void init(Context context) {
		dotSize = context.getResources().getDimensionPixelSize(Dimens.pageDotSize);
		dotSpacing = context.getResources().getDimensionPixelSize(Dimens.pageDotSpacing);
		dotColor = context.getResources().getColor(Colors.pageDotColor);

		dotRadius = dotSize / 2.0F;
		paint.setAntiAlias(true);
	}

	/**
	 * onDraw reads values[i] for every page, so the array needs at least pagesCount entries.
	 */
	public void setValues(float[] value) {
		this.values = value;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		for (int i = 0; i < pagesCount; i++) {
			// Dot centers are one dotSize plus dotSpacing apart; with size 10 and spacing 6, page
			// 2 is centered at 37.
			float centerX = (dotSize + dotSpacing) * i + dotSize / 2.0F;
			// Blend between the inactive and active color by this page's value
			int color = ColorResolver.blend(inactiveColor, dotColor, values[i]);
			paint.setColor(color);
			canvas.drawCircle(centerX, dotSize / 2.0F, dotRadius, paint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width fits the dots with spacing only between them, e.g. 3 pages of size 10 and spacing
		// 6 give 42.
		setMeasuredDimension(pagesCount * dotSize + (pagesCount - 1) * dotSpacing, dotSize);
	}

	public void setDotColor(int color) {
		dotColor = color;
		invalidate();
	}

	public void setPagesCount(int count) {
		pagesCount = count;
		values = new float[count];
		if(count > 0) values[0] = 1f;
		requestLayout();
		invalidate();
	}
}
