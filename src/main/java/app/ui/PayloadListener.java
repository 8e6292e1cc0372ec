/*
 * Receives a payload map together with the screen controller handling it.
 */
package app.ui;

import java.util.HashMap;

import screens.ScreenController;

public interface PayloadListener {
	public void onPayload(ScreenController controller, HashMap payload);
}
