package ji;

/**
 * Stand-in for the Piwik SDK's TrackerBuilder (renamed as the app calls it).
 */
public final class f_2 {
	private final String url;
	private final int siteId;
	private final String name;

	public f_2(String url, int siteId, String name) {
		this.url = url;
		this.siteId = siteId;
		this.name = name;
	}

	/** build */
	public e_2 a(b_2 piwik) {
		if (!url.startsWith("http")) {
			throw new IllegalArgumentException("Malformed tracker url: " + url);
		}
		return new e_2(url, siteId, name);
	}
}
