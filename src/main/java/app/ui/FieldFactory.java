/*
 * Builds FormField objects from JSON definitions, adding an optional conditional as a rule, and
 * wraps action and layout JSON in their SDK types. createField and create are aliases of
 * parseField and createAction.
 */
package app.ui;

import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FieldConditional;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormFieldLayout;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Makes fields and actions from their served definitions.
 */
public final class FieldFactory {
	private FieldFactory() {
	}

	/**
	 * The field of the definition, in its screen. A conditional becomes one of its rules. The list
	 * it belongs to and whether it stands in a multi-column row do not change the field itself.
	 */
	public static FormField parseField(JSONObject json, List<FormField> fields, boolean isPartOfMultiRow, FormScreen screen,
			FieldConditional conditional) {
		// fields and isPartOfMultiRow are passed in but not read, so parseField never adds to or
		// checks the list itself.
		FormField field = new FormField(json, screen);
		if (conditional != null) {
			// The same conditional object is added to every field parsed with it, so the fields of
			// one list share one rule instance.
			field.rules.add(conditional);
		}
		return field;
	}

	public static FormField createField(JSONObject json, List<FormField> fields, boolean isPartOfMultiRow, FormScreen screen,
			FieldConditional conditional) {
		return parseField(json, fields, isPartOfMultiRow, screen, conditional);
	}

	/** Appends the fields of the array's objects to target, in order; other entries are skipped. */
	public static void parseFieldList(List<FormField> target, JSONArray array, boolean isMultiColumn, FormScreen screen,
			FieldConditional conditional) {
		// parseFieldList does its own adding, one field per JSON object, in array order, and null
		// or non-object entries are skipped without a trace.
		for (int i = 0; i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				target.add(parseField(item, target, isMultiColumn, screen, conditional));
			}
		}
	}

	/** The action of the definition, null when there is none. */
	public static FieldAction createAction(JSONObject json) {
		// A null definition gives null rather than an empty action, so callers must check the
		// result.
		return json == null ? null : new FieldAction(json);
	}

	public static FieldAction create(JSONObject json) {
		return createAction(json);
	}

	/** Appends a layout (a page of a carousel) to the container field. */
	public static void addLayoutFromJson(JSONObject json, FormField field) {
		// Layouts are appended, so calling this in the served order keeps the carousel pages in
		// that order; the same definition passed twice makes two pages.
		field.fieldLayouts.add(new FormFieldLayout(json, field));
	}
}
