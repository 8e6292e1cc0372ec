/*
 * One callback that receives a submitted modal's values as name-to-string pairs.
 */
package app.screens;

import java.util.HashMap;

/**
 * Receives the values of a modal entry screen (FormScreen.modalDelegate) when it is submitted.
 */
public interface ModalDelegate {
	void onSubmit(HashMap<String, String> values);
}
