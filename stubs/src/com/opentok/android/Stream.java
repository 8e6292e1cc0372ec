package com.opentok.android;

/**
 * Stand-in for OpenTok's (Vonage Video) Stream: what a publisher sends into a session. Its audio
 * and video follow the publisher's publishAudio / publishVideo.
 */
public class Stream {
	public enum StreamVideoType { StreamVideoTypeCamera, StreamVideoTypeScreen }

	private final Connection connection;
	private final String streamId;
	final PublisherKit publisher;

	Stream(Connection connection, String streamId, PublisherKit publisher) {
		this.connection = connection;
		this.streamId = streamId;
		this.publisher = publisher;
	}

	public Connection getConnection() {
		return connection;
	}

	public String getStreamId() {
		return streamId;
	}

	public String getName() {
		return publisher.getName();
	}

	public boolean hasVideo() {
		return publisher.getPublishVideo();
	}

	public boolean hasAudio() {
		return publisher.getPublishAudio();
	}

	public StreamVideoType getStreamVideoType() {
		return publisher.videoType;
	}
}
