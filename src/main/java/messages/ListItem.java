/*
 * Holds one row of a list screen. Every field is fixed at construction except rightLabel, which
 * can be set afterwards.
 */
package messages;

import org.json.JSONObject;

import app.screens.BaseListScreen;

/**
 * One row of a list screen: title, subtitle, an optional label on the right, and the served data
 * it stands for; a tap selects it on its screen.
 */
public class ListItem {
	public final String title;
	public final CharSequence subtitle;
	public final JSONObject rawData;
	public final BaseListScreen owner;
	/**
	 * This is null until it is set.
	 */
	public String rightLabel;

	public ListItem(String title, CharSequence subtitle, JSONObject rawData, BaseListScreen owner) {
		this.title = title;
		this.subtitle = subtitle;
		this.rawData = rawData;
		this.owner = owner;
	}
}
