package com.newrelic.agent.android.instrumentation;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Stand-in for New Relic's bitmap decoding wrapper (the agent times the call): decodes with
 * BitmapFactory.
 */
public final class BitmapFactoryInstrumentation {
	private BitmapFactoryInstrumentation() {
	}

	public static Bitmap decodeStream(InputStream stream) {
		return BitmapFactory.decodeStream(stream);
	}
}
