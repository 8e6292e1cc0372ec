/*
 * Base for screens that list served sections as tappable text rows. Binding reads
 * screen_data.sections, has the subclass fill entries, then adds one row per entry. A tap stores
 * the entry's data in the request and runs the screen's action.
 */
package app.screens;

import android.widget.TextView;

import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import messages.SectionEntry;
import screens.ScreenController;

/**
 * A list of sections served as screen_data.sections: the subclass turns them into entries, which
 * are shown as rows below the fields; tapping a row runs the screen's action with the entry's data.
 */
public abstract class SectionListScreen extends ScreenController {
	protected JSONArray sections;
	protected final List<SectionEntry> entries = new ArrayList<>();

	public abstract void buildEntries();

	@Override
	public void onScreenBound(FormScreen screen) {
		super.onScreenBound(screen);
		Object data = screen.data.get("screen_data");
		// Without a screen_data object, sections keeps its earlier value (null on a first bind),
		// and buildEntries still runs.
		if (data instanceof JSONObject) {
			sections = ((JSONObject) data).optJSONArray("sections");
		}
		buildEntries();
		for (SectionEntry entry : entries) {
			TextView row = new TextView(activity);
			// An empty subtitle shows the title alone, and a non-empty one goes on a second line.
			row.setText(entry.subtitle.isEmpty() ? entry.title : entry.title + "\n" + entry.subtitle);
			row.setOnClickListener(v -> select(entry));
			container.addView(row);
		}
	}

	/** The screen's action runs with the entry's data in the request, as selectedData. */
	public void select(SectionEntry entry) {
		request.params.put("selectedData", entry.data);
		handleAction(formScreen.action, null);
	}
}
