/*
 * Each constant carries the key its screen tracking is looked up under; LOAD maps to "onLoad".
 */
package ui;

/**
 * When a screen's tracking fires; the key names its entry in the screen's "screenTracking" config.
 */
public enum ScreenTrigger {
	LOAD("onLoad");

	private final String key;

	ScreenTrigger(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
