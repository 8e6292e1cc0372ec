/*
 * One fixed list of the camera and microphone permission names; it is unmodifiable, so callers can
 * only read it.
 */
package app.ui;

import android.Manifest;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The permissions that a video visit needs: the camera and the microphone.
 */
public final class VideoPermissions {
	public static final List<String> requiredPermissions = Collections.unmodifiableList(
			Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));

	private VideoPermissions() {
	}
}
