/*
 * Parses one field definition, keeping its screen and handing itself to the parsers of its
 * options, links and nested layouts so each part can reach back. Screens build their field lists
 * through list; getFieldByName and isFooter search those lists.
 */
package com.gardafen.members.sdk.data;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One field of a screen as the server defines it; its view writes itself into {@link #view}.
 */
public class FormField {
	public String name;
	public String type;
	public String title = "";
	/**
	 * Unlike title and the other texts, text stays null when absent.
	 */
	public String text;
	public String placeholder = "";
	public String image = "";
	public String color = "";
	public String textColor = "";
	public String accessibilityLabel;
	public List<String> params = new ArrayList<>();
	public HashMap<String, Object> data = new HashMap<>();
	public FieldAction action;
	public FormScreen screen;
	public View view;
	public int topMargin;
	/**
	 * Default padding until a definition gives its own.
	 */
	public com.gardafen.members.sdk.views.FieldPadding padding = new com.gardafen.members.sdk.views.FieldPadding();
	/** How the field lays out and styles its text (its "layout"); null when the definition gives none. */
	public LayoutInfo layout;
	/** The layouts of a container field, each with the fields that it holds ("fieldLayouts"). */
	public List<FormFieldLayout> fieldLayouts = new ArrayList<>();
	/** The rules of the definition that tie this field to others ("rules"). */
	public List<Object> rules = new ArrayList<>();
	public List<FieldOption> options = new ArrayList<>();
	public List<Link> links = new ArrayList<>();
	/** Runs on a click of the field's view in place of its action (set by the screen that shows it). */
	public com.gardafen.members.sdk.views.ClickActionListener clickActionListener;

	public FormField() {
	}

	/** Sets the listener that runs on a click of the field's view in place of its action. */
	public void setOnActionListener(com.gardafen.members.sdk.views.ClickActionListener listener) {
		clickActionListener = listener;
	}

	public FormField(JSONObject json, FormScreen screen) {
		// Set first: the nested layouts parsed below read this.screen to pass it on to their
		// fields.
		this.screen = screen;
		name = json.optString("name", null);
		type = json.optString("type", null);
		// optString without a fallback turns absent title, placeholder, image and colour values
		// into empty text.
		title = json.optString("title");
		text = json.optString("text", null);
		placeholder = json.optString("placeholder");
		image = json.optString("image");
		color = json.optString("color");
		textColor = json.optString("textColor");
		accessibilityLabel = json.optString("accessibilityLabel", null);
		// Absent means 0.
		topMargin = json.optInt("topMargin");
		params = FieldAction.strings(json.optJSONArray("params"));
		// Top-level keys only; nested JSON stays as JSONObject or JSONArray.
		data = FormScreen.values(json.optJSONObject("data"));
		JSONObject actionJson = json.optJSONObject("action");
		action = actionJson == null ? null : new FieldAction(actionJson);
		padding = new com.gardafen.members.sdk.views.FieldPadding(json.optJSONObject("padding"));
		layout = LayoutInfo.fromJson(json.optJSONObject("layout"));
		fieldLayouts = FormFieldLayout.list(json.optJSONArray("fieldLayouts"), this);
		JSONArray ruleArray = json.optJSONArray("rules");
		for (int i = 0; ruleArray != null && i < ruleArray.length(); i++) {
			// Rules stay raw JSON values, objects or plain values alike.
			rules.add(ruleArray.opt(i));
		}
		// Options and links get this field as their owner.
		options = FieldOption.list(json.optJSONArray("options"), this);
		links = Link.list(json.optJSONArray("links"), this);
	}

	/** Whether the field stands in its screen's footer. */
	public boolean isFooter() {
		// contains uses equals, which FormField leaves as identity, so only this very instance
		// counts.
		return screen != null && screen.footerFields.contains(this);
	}

	static List<FormField> list(JSONArray array, FormScreen screen) {
		List<FormField> fields = new ArrayList<>();
		// A null array gives an empty list; non-object entries are skipped.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			if (item != null) {
				fields.add(new FormField(item, screen));
			}
		}
		return fields;
	}

	/**
	 * The field with this name, null when there is none.
	 */
	public static FormField getFieldByName(List<FormField> fields, String name) {
		// The first match wins among duplicates; null entries and unnamed fields never match, and
		// name must not be null.
		for (FormField field : fields) {
			if (field != null && name.equals(field.name)) {
				return field;
			}
		}
		return null;
	}
}
