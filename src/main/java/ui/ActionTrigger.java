/*
 * Each constant carries the JSON key its tracking config is looked up under; TAP maps to "onTap".
 */
package ui;

/**
 * When an action's tracking fires; the key names its entry in the action's "actionTracking" data.
 */
public enum ActionTrigger {
	TAP("onTap");

	private final String key;

	ActionTrigger(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
