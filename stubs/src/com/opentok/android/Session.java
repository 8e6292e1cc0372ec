package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for OpenTok's (Vonage Video) Session, which is not served and needs the vendor's
 * servers: the sessions with the same session id in this process make up one call. Connecting,
 * publishing, unpublishing and disconnecting are told to this session's listeners and to the
 * other sessions of the call, on the main thread, as the vendor's servers would. A token is the
 * connection's data; an empty token is refused.
 */
public class Session {
	public interface SessionListener {
		void onConnected(Session session);

		void onDisconnected(Session session);

		void onStreamReceived(Session session, Stream stream);

		void onStreamDropped(Session session, Stream stream);

		void onError(Session session, OpentokError error);
	}

	public interface ReconnectionListener {
		void onReconnecting(Session session);

		void onReconnected(Session session);
	}

	public interface ArchiveListener {
		void onArchiveStarted(Session session, String archiveId, String archiveName);

		void onArchiveStopped(Session session, String archiveId);
	}

	public interface ConnectionListener {
		void onConnectionCreated(Session session, Connection connection);

		void onConnectionDestroyed(Session session, Connection connection);
	}

	private static final Map<String, List<Session>> CALLS = new HashMap<>();

	private final Context context;
	private final String apiKey;
	private final String sessionId;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<PublisherKit> publishers = new ArrayList<>();
	private final List<SubscriberKit> subscribers = new ArrayList<>();
	private Connection connection;
	private SessionListener sessionListener;
	private ReconnectionListener reconnectionListener;
	private ArchiveListener archiveListener;
	private ConnectionListener connectionListener;
	boolean paused;

	public Session(Context context, String apiKey, String sessionId) {
		this.context = context;
		this.apiKey = apiKey;
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setSessionListener(SessionListener listener) {
		sessionListener = listener;
	}

	public void setReconnectionListener(ReconnectionListener listener) {
		reconnectionListener = listener;
	}

	public void setArchiveListener(ArchiveListener listener) {
		archiveListener = listener;
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}

	public void connect(String token) {
		handler.post(() -> {
			if (connection != null) {
				return;
			}
			// Any non-empty token and api key connect here. OpenTok's servers also check that the
			// token was issued for this session and api key, and they refuse any other token.
			if (token == null || token.isEmpty() || apiKey == null || apiKey.isEmpty()) {
				if (sessionListener != null) {
					sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.AuthorizationFailure,
							"Invalid token or api key", null));
				}
				return;
			}
			connection = new Connection(UUID.randomUUID().toString(), token);
			List<Session> others = others();
			synchronized (CALLS) {
				CALLS.computeIfAbsent(sessionId, k -> new ArrayList<>()).add(this);
			}
			if (sessionListener != null) {
				sessionListener.onConnected(this);
			}
			for (Session other : others) {
				other.connectionCreated(connection);
				connectionCreated(other.connection);
				for (PublisherKit p : new ArrayList<>(other.publishers)) {
					streamReceived(p.stream);
				}
			}
		});
	}

	public void publish(PublisherKit publisher) {
		if (connection == null || publisher == null || publishers.contains(publisher)) {
			return;
		}
		publishers.add(publisher);
		Stream stream = new Stream(connection, UUID.randomUUID().toString(), publisher);
		handler.post(() -> {
			publisher.published(this, stream);
			for (Session other : others()) {
				other.streamReceived(stream);
			}
		});
	}

	public void unpublish(PublisherKit publisher) {
		if (publisher == null || !publishers.remove(publisher)) {
			return;
		}
		Stream stream = publisher.stream;
		publisher.unpublished();
		for (Session other : others()) {
			other.streamDropped(stream);
		}
	}

	public void subscribe(SubscriberKit subscriber) {
		subscribers.add(subscriber);
		handler.post(() -> {
			if (!subscribers.contains(subscriber)) {
				return;
			}
			if (subscriber.subscriberListener != null) {
				subscriber.subscriberListener.onConnected(subscriber);
			}
			if (subscriber.getStream().hasVideo() && subscriber.videoListener != null) {
				subscriber.videoListener.onVideoDataReceived(subscriber);
			}
		});
	}

	public void unsubscribe(SubscriberKit subscriber) {
		// This only drops the subscriber from this session's list. OpenTok's unsubscribe also
		// stops receiving the subscriber's audio and video.
		subscribers.remove(subscriber);
	}

	public void disconnect() {
		if (connection == null) {
			return;
		}
		for (PublisherKit p : new ArrayList<>(publishers)) {
			unpublish(p);
		}
		synchronized (CALLS) {
			CALLS.get(sessionId).remove(this);
		}
		Connection gone = connection;
		for (Session other : others()) {
			other.connectionDestroyed(gone);
		}
		connection = null;
		subscribers.clear();
		handler.post(() -> {
			if (sessionListener != null) {
				sessionListener.onDisconnected(this);
			}
		});
	}

	/** The app went to the background: statistics pause until onResume. */
	public void onPause() {
		// Only the flag changes here. OpenTok's onPause also pauses the video of the session's
		// publishers and subscribers until onResume.
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	private List<Session> others() {
		synchronized (CALLS) {
			List<Session> all = new ArrayList<>(CALLS.getOrDefault(sessionId, new ArrayList<>()));
			all.remove(this);
			return all;
		}
	}

	private void connectionCreated(Connection c) {
		handler.post(() -> {
			if (connectionListener != null) {
				connectionListener.onConnectionCreated(this, c);
			}
		});
	}

	private void connectionDestroyed(Connection c) {
		handler.post(() -> {
			if (connectionListener != null) {
				connectionListener.onConnectionDestroyed(this, c);
			}
		});
	}

	private void streamReceived(Stream stream) {
		handler.post(() -> {
			if (connection != null && sessionListener != null) {
				sessionListener.onStreamReceived(this, stream);
			}
		});
	}

	private void streamDropped(Stream stream) {
		for (SubscriberKit s : new ArrayList<>(subscribers)) {
			if (s.getStream() == stream && s.subscriberListener != null) {
				s.subscriberListener.onDisconnected(s);
			}
		}
		handler.post(() -> {
			if (connection != null && sessionListener != null) {
				sessionListener.onStreamDropped(this, stream);
			}
		});
	}

	void videoChanged(Stream stream, boolean on) {
		for (Session other : others()) {
			for (SubscriberKit s : new ArrayList<>(other.subscribers)) {
				if (s.getStream() == stream && s.videoListener != null) {
					if (on) {
						s.videoListener.onVideoEnabled(s, "publishVideo");
					} else {
						s.videoListener.onVideoDisabled(s, "publishVideo");
					}
				}
			}
		}
	}

	void audioLevelChanged(Stream stream, float level) {
		for (Session other : others()) {
			for (SubscriberKit s : new ArrayList<>(other.subscribers)) {
				if (s.getStream() == stream && s.audioLevelListener != null) {
					s.audioLevelListener.onAudioLevelUpdated(s, level);
				}
			}
		}
	}
}
