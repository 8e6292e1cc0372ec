package events;

/**
 * Keys of the extra data that comes with an activity event.
 */
public enum ActivityKey {
	/** The screen that the event came from. */
	SOURCE_SCREEN
}
