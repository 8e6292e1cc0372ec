/*
 * OpenTok encodes and sends provided frames; here a frame only adds its remaining bytes to the
 * publisher's count.
 */
package com.opentok.android;

import java.nio.ByteBuffer;

/**
 * Stand-in for OpenTok's (Vonage Video) BaseVideoCapturer: the base of a custom camera capturer.
 * Frames handed to provideBufferFramePlanar are counted into the publisher's video statistics.
 */
public abstract class BaseVideoCapturer {
	public static class CaptureSettings {
		public int fps;
		public int width;
		public int height;
		public int format;
		public int expectedDelay;
		public boolean mirrorInLocalRender;
	}

	/** Capturers that can change camera. */
	public interface CaptureSwitch {
		void cycleCamera();

		int getCameraIndex();

		void swapCamera(int index);
	}

	PublisherKit publisher;

	public abstract void init();

	public abstract int startCapture();

	public abstract int stopCapture();

	public abstract void destroy();

	public abstract boolean isCaptureStarted();

	public abstract CaptureSettings getCaptureSettings();

	public abstract void onPause();

	public abstract void onResume();

	/** The publisher is being torn down: capturing stops. */
	public void onStop() {
		stopCapture();
	}

	/** A frame of three planes (YUV); its bytes count as sent video. */
	public void provideBufferFramePlanar(ByteBuffer y, ByteBuffer u, ByteBuffer v, int yPixelStride, int yRowStride,
			int uPixelStride, int uRowStride, int vPixelStride, int vRowStride, int width, int height, int rotation,
			boolean mirror) {
		if (publisher != null) {
			publisher.frameSent(y.remaining() + u.remaining() + v.remaining());
		}
	}
}
