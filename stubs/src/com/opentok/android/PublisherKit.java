/*
 * OpenTok measures audio level and statistics from the real microphone and network; here they are
 * computed, and video bytes count only while video is published and a stream exists.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

/**
 * Stand-in for OpenTok's (Vonage Video) PublisherKit: what a client publishes into a session.
 * While published it reports, once a second on the main thread, its audio level (the
 * microphone's, see setMicrophoneLevel) and its audio and video statistics (bytes of the frames
 * that its capturer provided, or without one its own camera: OWN_CAMERA_FPS frames a second of
 * 320x240 in YUV 4:2:0; no packet is lost on this machine).
 */
public class PublisherKit {
	public interface PublisherListener {
		void onStreamCreated(PublisherKit publisher, Stream stream);

		void onStreamDestroyed(PublisherKit publisher, Stream stream);

		void onError(PublisherKit publisher, OpentokError error);
	}

	public interface AudioLevelListener {
		void onAudioLevelUpdated(PublisherKit publisher, float audioLevel);
	}

	public interface AudioStatsListener {
		void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
	}

	public interface VideoStatsListener {
		void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
	}

	public static class PublisherVideoStats {
		public double timeStamp;
		public long videoBytesSent;
		public long videoPacketsSent;
		public long videoPacketsLost;
	}

	public static class PublisherAudioStats {
		public double timeStamp;
		public long audioBytesSent;
		public long audioPacketsSent;
		public long audioPacketsLost;
	}

	static final long STATS_PERIOD_MS = 1000;
	private static final int PACKET_BYTES = 1200;
	private static final int OWN_CAMERA_FPS = 15;

	private final String name;
	private final View view;
	private final BaseVideoCapturer capturer;
	final Stream.StreamVideoType videoType;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean publishAudio = true;
	private boolean publishVideo = true;
	private float microphoneLevel;
	private long videoBytes;
	private long videoPackets;
	private long audioBytes;
	private PublisherListener publisherListener;
	private AudioLevelListener audioLevelListener;
	private AudioStatsListener audioStatsListener;
	private VideoStatsListener videoStatsListener;
	Session session;
	Stream stream;

	protected PublisherKit(Context context, String name, BaseVideoCapturer capturer, Stream.StreamVideoType videoType) {
		this.name = name;
		this.capturer = capturer;
		this.videoType = videoType;
		this.view = new TextureView(context);
		if (capturer != null) {
			capturer.publisher = this;
			capturer.init();
		}
	}

	public String getName() {
		return name;
	}

	public View getView() {
		return view;
	}

	public BaseVideoCapturer getCapturer() {
		return capturer;
	}

	public boolean getPublishAudio() {
		return publishAudio;
	}

	public void setPublishAudio(boolean publishAudio) {
		this.publishAudio = publishAudio;
	}

	public boolean getPublishVideo() {
		return publishVideo;
	}

	/** Subscribers of the stream hear of video turning off or on. */
	public void setPublishVideo(boolean publishVideo) {
		boolean changed = this.publishVideo != publishVideo;
		this.publishVideo = publishVideo;
		if (changed && session != null && stream != null) {
			session.videoChanged(stream, publishVideo);
		}
	}

	/** Stands for the microphone: the level (0..1) that it hears from now on. */
	public void setMicrophoneLevel(float level) {
		microphoneLevel = level;
		if (session != null && stream != null) {
			session.audioLevelChanged(stream, publishAudio ? level : 0f);
		}
	}

	public void setPublisherListener(PublisherListener listener) {
		publisherListener = listener;
	}

	public void setAudioLevelListener(AudioLevelListener listener) {
		audioLevelListener = listener;
	}

	public void setAudioStatsListener(AudioStatsListener listener) {
		audioStatsListener = listener;
	}

	public void setVideoStatsListener(VideoStatsListener listener) {
		videoStatsListener = listener;
	}

	void frameSent(int bytes) {
		if (publishVideo && stream != null) {
			videoBytes += bytes;
			videoPackets += (bytes + PACKET_BYTES - 1) / PACKET_BYTES;
		}
	}

	void published(Session session, Stream stream) {
		this.session = session;
		this.stream = stream;
		if (capturer != null) {
			capturer.startCapture();
		}
		if (publisherListener != null) {
			publisherListener.onStreamCreated(this, stream);
		}
		handler.postDelayed(this::report, STATS_PERIOD_MS);
	}

	void unpublished() {
		handler.removeCallbacksAndMessages(null);
		Stream old = stream;
		stream = null;
		session = null;
		if (publisherListener != null && old != null) {
			publisherListener.onStreamDestroyed(this, old);
		}
	}

	/**
	 * Each report adds 4000 audio bytes while audio is published, so audioPacketsSent grows by
	 * 4000 / 160 = 25. Without a capturer it adds 15 frames of 115200 bytes, each (115200 + 1199)
	 * / 1200 = 96 packets, so 1,728,000 bytes and 1440 packets.
	 */
	private void report() {
		if (stream == null) {
			return;
		}
		if (!session.paused) {
			double now = android.os.SystemClock.uptimeMillis();
			if (audioLevelListener != null) {
				audioLevelListener.onAudioLevelUpdated(this, publishAudio ? microphoneLevel : 0f);
			}
			if (publishAudio) {
				audioBytes += 4000;
			}
			for (int i = 0; capturer == null && i < OWN_CAMERA_FPS; i++) {
				frameSent(320 * 240 * 3 / 2);
			}
			PublisherAudioStats audio = new PublisherAudioStats();
			audio.timeStamp = now;
			audio.audioBytesSent = audioBytes;
			audio.audioPacketsSent = audioBytes / 160;
			if (audioStatsListener != null) {
				audioStatsListener.onAudioStats(this, new PublisherAudioStats[] {audio});
			}
			PublisherVideoStats video = new PublisherVideoStats();
			video.timeStamp = now;
			video.videoBytesSent = videoBytes;
			video.videoPacketsSent = videoPackets;
			if (videoStatsListener != null) {
				videoStatsListener.onVideoStats(this, new PublisherVideoStats[] {video});
			}
		}
		handler.postDelayed(this::report, STATS_PERIOD_MS);
	}
}
