/*
 * Tells screens which lifecycle or stack change occurred, so each can react to it.
 */
package events;

/**
 * What happened to the activity or the screen stack that a screen is told of.
 */
public enum ActivityType {
	/** The screens of the stack are to reload their data (after a modal changed it). */
	REFRESH_STACK,
	/** A modal screen was presented over the stack. */
	MODAL_PRESENTED,
	/** The screen's progress animation ended. */
	ANIMATION_END,
	/**
	 * Any event not covered above.
	 */
	OTHER
}
