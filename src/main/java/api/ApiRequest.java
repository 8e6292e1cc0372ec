/*
 * Collects what a screen's request sends. applyScreen fills params from the screen's hidden fields
 * and field views, and body holds what requests with a payload carry. copy builds new maps with
 * the same entries, so either request's maps can change without touching the other's, though the
 * values themselves are shared.
 */
package api;

import android.view.View;

import com.gardafen.members.sdk.data.FormField;

import java.util.HashMap;
import java.util.Map;

import app.ui.FieldView;
import screens.ScreenController;

/**
 * A request a screen sends: its params (the form's values and what the screen adds) and, for
 * requests that carry one, a body.
 */
public class ApiRequest {
	public final HashMap<String, Object> params = new HashMap<>();
	public final HashMap<String, Object> body = new HashMap<>();

	/**
	 * Puts the value of each field view of the screen, and the text of each hidden field, under the
	 * field's name (a map value, already keyed by the params to send, puts its entries as they are);
	 * fields without a value are left out.
	 */
	public void applyScreen(ScreenController screen) {
		if (screen.formScreen != null) {
			for (FormField field : screen.formScreen.hiddenFields) {
				if (field.name != null && field.text != null) {
					params.put(field.name, field.text);
				}
			}
		}
		// Field views are read after hidden fields, so a view with the same name replaces the
		// hidden text: hidden "plan"="a" and a view "plan" returning "b" leave "b".
		for (Map.Entry<String, View> entry : screen.fieldViews.entrySet()) {
			if (entry.getValue() instanceof FieldView) {
				Object value = ((FieldView) entry.getValue()).getFieldValue();
				if (value instanceof Map) {
					params.putAll((Map<String, Object>) value);
				} else if (value != null) {
					params.put(entry.getKey(), value);
				}
			}
		}
	}

	public ApiRequest copy() {
		ApiRequest copy = new ApiRequest();
		copy.params.putAll(params);
		copy.body.putAll(body);
		return copy;
	}
}
