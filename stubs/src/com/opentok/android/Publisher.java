/*
 * OpenTok's own camera capturer cycles cameras too; here cycleCamera does nothing unless the
 * capturer is a CaptureSwitch.
 */
package com.opentok.android;

import android.content.Context;

/**
 * Stand-in for OpenTok's (Vonage Video) Publisher: a camera publisher. Its capturer, when it is
 * a CaptureSwitch, changes the camera.
 */
public class Publisher extends PublisherKit {
	public interface CameraListener {
		void onCameraChanged(Publisher publisher, int newCameraId);

		void onCameraError(Publisher publisher, OpentokError error);
	}

	private CameraListener cameraListener;

	public Publisher(Context context, String name, BaseVideoCapturer capturer) {
		super(context, name, capturer, Stream.StreamVideoType.StreamVideoTypeCamera);
	}

	/** A screen-sharing publisher. */
	public static Publisher forScreen(Context context, String name, BaseVideoCapturer capturer) {
		return new Publisher(context, name, capturer, Stream.StreamVideoType.StreamVideoTypeScreen);
	}

	private Publisher(Context context, String name, BaseVideoCapturer capturer, Stream.StreamVideoType type) {
		super(context, name, capturer, type);
	}

	public void setCameraListener(CameraListener listener) {
		cameraListener = listener;
	}

	public void cycleCamera() {
		if (getCapturer() instanceof BaseVideoCapturer.CaptureSwitch) {
			BaseVideoCapturer.CaptureSwitch captureSwitch = (BaseVideoCapturer.CaptureSwitch) getCapturer();
			captureSwitch.cycleCamera();
			if (cameraListener != null) {
				cameraListener.onCameraChanged(this, captureSwitch.getCameraIndex());
			}
		}
	}
}
