package org.matomo.sdk.extra;

import java.util.LinkedHashMap;
import java.util.Map;

import org.matomo.sdk.Tracker;

/**
 * Stand-in for the Matomo (formerly Piwik) SDK's TrackHelper: collects a hit's dimensions, then an
 * event or a screen view, and queues it on a tracker.
 */
public final class TrackHelper {
	final Map<String, String> params = new LinkedHashMap<>();

	public static TrackHelper track() {
		return new TrackHelper();
	}

	public TrackHelper dimension(int id, String value) {
		params.put("dimension" + id, value);
		return this;
	}

	public EventBuilder event(String category, String action) {
		params.put("e_c", category);
		params.put("e_a", action);
		return new EventBuilder(params);
	}

	public Screen screen(String path) {
		params.put("url", path);
		return new Screen(params);
	}

	public static class BaseEvent {
		final Map<String, String> params;

		BaseEvent(Map<String, String> params) {
			this.params = params;
		}

		public void with(Tracker tracker) {
			tracker.track(params);
		}
	}

	public static final class EventBuilder extends BaseEvent {
		EventBuilder(Map<String, String> params) {
			super(params);
		}

		/** The event's label; null leaves it out. */
		public EventBuilder name(String name) {
			if (name != null) {
				params.put("e_n", name);
			}
			return this;
		}
	}

	public static final class Screen extends BaseEvent {
		Screen(Map<String, String> params) {
			super(params);
		}
	}
}
