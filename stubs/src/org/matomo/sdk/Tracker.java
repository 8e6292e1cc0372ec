package org.matomo.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Matomo (formerly Piwik) SDK's Tracker: hits wait in a queue until dispatch()
 * sends them, each as one GET of the tracker url.
 */
public final class Tracker {
	public final String url;
	public final int siteId;
	public final String name;
	private final String visitorId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	private final List<String> queue = new ArrayList<>();

	Tracker(String url, int siteId, String name) {
		this.url = url;
		this.siteId = siteId;
		this.name = name;
	}

	/** Queues one hit with its parameters. */
	public synchronized void track(Map<String, String> params) {
		StringBuilder query = new StringBuilder("idsite=" + siteId + "&rec=1&_id=" + visitorId);
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				query.append('&').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		queue.add(query.toString());
	}

	/** Hits not dispatched yet. */
	public synchronized List<String> pending() {
		return new ArrayList<>(queue);
	}

	/** A hit that fails stays queued for the next dispatch. */
	public synchronized void dispatch() {
		// Hits are sent only when dispatch() is called, one GET per hit. Matomo's tracker also
		// dispatches on its own at its dispatch interval.
		while (!queue.isEmpty()) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url + "?" + queue.get(0)).openConnection();
				c.getResponseCode();
				c.disconnect();
			} catch (IOException e) {
				return;
			}
			queue.remove(0);
		}
	}

	public String getVisitorId() {
		return visitorId;
	}
}
