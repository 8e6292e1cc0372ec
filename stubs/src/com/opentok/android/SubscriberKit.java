package com.opentok.android;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

/**
 * Stand-in for OpenTok's (Vonage Video) SubscriberKit: the receiving end of a stream. The session
 * tells it of the publisher's video turning off or on and of the publisher's audio level.
 */
public class SubscriberKit {
	public interface VideoListener {
		void onVideoDataReceived(SubscriberKit subscriber);

		void onVideoDisabled(SubscriberKit subscriber, String reason);

		void onVideoEnabled(SubscriberKit subscriber, String reason);

		void onVideoDisableWarning(SubscriberKit subscriber);

		void onVideoDisableWarningLifted(SubscriberKit subscriber);
	}

	public interface SubscriberListener {
		void onConnected(SubscriberKit subscriber);

		void onDisconnected(SubscriberKit subscriber);

		void onError(SubscriberKit subscriber, OpentokError error);
	}

	public interface StreamListener {
		void onDisconnected(SubscriberKit subscriber);

		void onReconnected(SubscriberKit subscriber);
	}

	public interface AudioLevelListener {
		void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
	}

	public interface VideoStatsListener {
		void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
	}

	public interface AudioStatsListener {
		void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
	}

	public static class SubscriberVideoStats {
		public double timeStamp;
		public int videoBytesReceived;
		public int videoPacketsReceived;
		public int videoPacketsLost;
	}

	public static class SubscriberAudioStats {
		public double timeStamp;
		public int audioBytesReceived;
		public int audioPacketsReceived;
		public int audioPacketsLost;
	}

	private final Stream stream;
	private final View view;
	private String styleKey;
	private String styleValue;
	VideoListener videoListener;
	SubscriberListener subscriberListener;
	StreamListener streamListener;
	AudioLevelListener audioLevelListener;
	VideoStatsListener videoStatsListener;
	AudioStatsListener audioStatsListener;

	protected SubscriberKit(Context context, Stream stream) {
		this.stream = stream;
		// This is a plain TextureView that never receives frames. OpenTok's subscriber draws the
		// stream's video into its view.
		this.view = new TextureView(context);
	}

	public Stream getStream() {
		return stream;
	}

	public View getView() {
		return view;
	}

	/** How the video fills the view, e.g. ("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT"). */
	public void setStyle(String key, String value) {
		// The style is only stored here. OpenTok's subscriber passes it to its renderer, which
		// scales or fits the video to the view.
		styleKey = key;
		styleValue = value;
	}

	public void setVideoListener(VideoListener listener) {
		videoListener = listener;
	}

	public void setSubscriberListener(SubscriberListener listener) {
		subscriberListener = listener;
	}

	public void setStreamListener(StreamListener listener) {
		streamListener = listener;
	}

	public void setAudioLevelListener(AudioLevelListener listener) {
		audioLevelListener = listener;
	}

	public void setVideoStatsListener(VideoStatsListener listener) {
		videoStatsListener = listener;
	}

	public void setAudioStatsListener(AudioStatsListener listener) {
		audioStatsListener = listener;
	}
}
