/*
 * Parses one analytics event description from JSON into fields that are read through getters. All
 * parsing happens in the private constructor, which only the shared Parser calls, so every
 * instance comes from a JSONObject. Missing keys never throw: the opt calls return empty strings,
 * false or 0 instead.
 */
package ui;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A Piwik event that a screen or action config asks for:
 * {"category", "action", "label", "clearDimensions", "dimensions": [{"dimensionId", "value" | "fieldId"}]}.
 */
public class PiwikEventConfig {
	public static final Parser parser = new Parser();

	private final String category;
	private final String action;
	private final String label;
	private final boolean clearDimensions;
	private final List<Dimension> dimensions = new ArrayList<>();

	private PiwikEventConfig(JSONObject json) {
		// optString gives "" for a missing key, so a config without a label gets an empty label,
		// not null.
		category = json.optString("category");
		action = json.optString("action");
		label = json.optString("label");
		clearDimensions = json.optBoolean("clearDimensions");
		JSONArray items = json.optJSONArray("dimensions");
		// A missing or non-array "dimensions" leaves the list empty, and entries that are not
		// objects are skipped.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null) {
				// Both value and fieldId are read, and whichever one is absent comes back empty.
				dimensions.add(new Dimension(item.optInt("dimensionId"), item.optString("value"), item.optString("fieldId")));
			}
		}
	}

	public String getCategory() {
		return category;
	}

	public String getAction() {
		return action;
	}

	public String getLabel() {
		return label;
	}

	public boolean shouldClearDimensions() {
		return clearDimensions;
	}

	public List<Dimension> getDimensions() {
		// Returns the internal list itself, not a copy.
		return dimensions;
	}

	@Override
	public String toString() {
		return "{category=" + category + ", action=" + action + ", label=" + label + ", dimensions=" + dimensions.size() + "}";
	}

	public static final class Parser {
		public PiwikEventConfig fromJson(JSONObject json) {
			return new PiwikEventConfig(json);
		}
	}

	public static final class Dimension {
		private final int dimensionId;
		private final String value;
		private final String fieldId;

		Dimension(int dimensionId, String value, String fieldId) {
			this.dimensionId = dimensionId;
			this.value = value;
			this.fieldId = fieldId;
		}

		public int getDimensionId() {
			return dimensionId;
		}

		public String getValue() {
			return value;
		}

		public String getFieldId() {
			return fieldId;
		}
	}
}
