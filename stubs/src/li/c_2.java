package li;

import java.util.LinkedHashMap;
import java.util.Map;

import ji.e_2;

/**
 * Stand-in for the Piwik SDK's TrackHelper (renamed as the app calls it): collects a hit's
 * dimensions, then an event or a screen view, and queues it on a tracker.
 */
public final class c_2 {
	final Map<String, String> params = new LinkedHashMap<>();

	/** track() */
	public static c_2 d() {
		return new c_2();
	}

	/** dimension(id, value) */
	public c_2 a(int id, String value) {
		params.put("dimension" + id, value);
		return this;
	}

	/** event(category, action) */
	public Hit b(String category, String action) {
		params.put("e_c", category);
		params.put("e_a", action);
		return new Hit(params, "e_n");
	}

	/** screen(path) */
	public Hit c(String path) {
		params.put("url", path);
		return new Hit(params, "action_name");
	}

	public static final class Hit {
		private final Map<String, String> params;
		private final String nameKey;

		Hit(Map<String, String> params, String nameKey) {
			this.params = params;
			this.nameKey = nameKey;
		}

		/** name */
		public Hit d(String name) {
			if (name != null) {
				params.put(nameKey, name);
			}
			return this;
		}

		/** with(tracker) */
		public void c(e_2 tracker) {
			tracker.track(params);
		}
	}
}
