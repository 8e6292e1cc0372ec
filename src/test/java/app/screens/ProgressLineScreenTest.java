/*
 * Checks the progress line screen's drawer by drawing it onto a canvas subclass that records the
 * alpha of the last drawLine paint. After 400 ms of main looper time the line is fully opaque at
 * 255. Progress 80 gives 128, about half, and progress 50 gives 0.
 */
package app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;

import com.gardafen.members.sdk.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import testing.App;

@RunWith(RobolectricTestRunner.class)
public class ProgressLineScreenTest {
	@Test
	public void theLineFadesInAsProgressPassesTheLastStep() {
		MainActivity activity = App.start();
		activity.navigator.openScreen(false, false, "ProgressSteps");
		ProgressLineScreen screen = (ProgressLineScreen) activity.navigator.controller;
		// The looper is advanced first so that delayed work posted at screen start has run before
		// the first draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		LineCanvas canvas = new LineCanvas();
		screen.container.drawer.draw(canvas);
		assertEquals(255, canvas.alpha);
		screen.onProgressChanged(80);
		screen.container.drawer.draw(canvas);
		assertEquals(128, canvas.alpha);
		screen.onProgressChanged(50);
		screen.container.drawer.draw(canvas);
		assertEquals(0, canvas.alpha);
	}

	/** Keeps the alpha of the last line drawn. */
	private static final class LineCanvas extends Canvas {
		/**
		 * The value stays -1 if no line is drawn, which no alpha from 0 to 255 can equal.
		 */
		int alpha = -1;

		LineCanvas() {
			super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
			alpha = paint.getAlpha();
		}
	}
}
