package org.matomo.sdk;

/**
 * Stand-in for the Matomo (formerly Piwik) SDK's TrackerBuilder.
 */
public final class TrackerBuilder {
	private final String url;
	private final int siteId;
	private final String name;

	public TrackerBuilder(String url, int siteId, String name) {
		this.url = url;
		this.siteId = siteId;
		this.name = name;
	}

	/**
	 * Ignores matomo, unlike the Matomo SDK, which binds the tracker to it.
	 */
	public Tracker build(Matomo matomo) {
		if (!url.startsWith("http")) {
			throw new IllegalArgumentException("Malformed tracker url: " + url);
		}
		return new Tracker(url, siteId, name);
	}
}
