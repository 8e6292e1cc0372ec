/*
 * Holds one entry of a sectioned list: its texts, served JSON and owning screen, all fixed at
 * construction.
 */
package messages;

import org.json.JSONObject;

import app.screens.SectionListScreen;

/**
 * One entry of a sectioned list: its title, subtitle and served data; tapping it selects it on its
 * screen.
 */
public class SectionEntry {
	public final String title;
	public final String subtitle;
	public final JSONObject data;
	public final SectionListScreen owner;

	public SectionEntry(String title, String subtitle, JSONObject data, SectionListScreen owner) {
		this.title = title;
		this.subtitle = subtitle;
		this.data = data;
		this.owner = owner;
	}
}
