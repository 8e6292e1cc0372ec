/*
 * Its only operation, dismiss, takes the overlay away.
 */
package ui;

/**
 * Something shown over a screen while it loads, which the screen takes away once it has.
 */
public interface LoadingOverlay {
	void dismiss();
}
