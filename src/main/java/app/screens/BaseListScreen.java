/*
 * Drives a list screen from its screen data. refreshItems reads "screen_data" into listItems and
 * "cells_data" into cells, then showRows redraws a header row, the item rows and the cell rows
 * into listView. When only a "cells_path" is given, fetchCells loads the cells from the server on
 * a worker thread, stores them back into the screen data and refreshes. Taps go through
 * onItemSelected, which either hands the pick to the form beneath or runs the screen's action with
 * the row's data.
 */
package app.screens;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FieldAction;
import com.gardafen.members.sdk.data.FormScreen;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import api.ApiClient;
import events.ActivityKey;
import events.ActivityType;
import messages.ListItem;
import messages.ProviderCell;
import screens.ScreenController;

/**
 * A screen that lists served entries under its fields: a header, then one row per list item and
 * per provider cell. A tapped row runs the screen's action with the row's data.
 */
public class BaseListScreen extends ScreenController {
	public JSONArray dataArray;
	public final List<ListItem> listItems = new ArrayList<>();
	public JSONArray cellsData;
	public final List<ProviderCell> cells = new ArrayList<>();
	public LinearLayout listView;

	@Override
	public void onScreenBound(FormScreen screen) {
		super.onScreenBound(screen);
		// The title is always looked up as a localized string here.
		titleView.setText(getScreenTitle(true));
		listView = new LinearLayout(activity);
		listView.setOrientation(LinearLayout.VERTICAL);
		container.addView(listView);
		// This runs after listView exists; a refresh before that would build items, but showRows
		// would skip drawing them.
		refreshItems();
		// A list served from a path with no cells of its own (cells_path only) asks for them at once.
		if (cellsData == null && formScreen.data.get("cells_path") instanceof String) {
			fetchCells();
		}
	}

	/** The served list: the screen data "screen_data" when it is an array. */
	public JSONArray getDataArray() {
		Object data = formScreen.data.get("screen_data");
		return data instanceof JSONArray ? (JSONArray) data : null;
	}

	/** One item per object of the data, from its "title" and "subtitle". */
	public void populateItems() {
		// Returning before clear means a null array keeps the items from the previous read on
		// screen.
		if (dataArray == null) {
			return;
		}
		listItems.clear();
		for (int i = 0; i < dataArray.length(); i++) {
			JSONObject item = dataArray.optJSONObject(i);
			if (item != null) {
				// optString gives "" for a missing title or subtitle, which addRow then leaves
				// out.
				listItems.add(new ListItem(item.optString("title"), item.optString("subtitle"), item, this));
			}
		}
	}

	/** One cell per object of the cells data, from its "title" and "subtitle". */
	public void loadProviderCells() {
		// As with items, null cells data leaves the earlier cells in place.
		if (cellsData == null) {
			return;
		}
		cells.clear();
		for (int i = 0; i < cellsData.length(); i++) {
			JSONObject cell = cellsData.optJSONObject(i);
			if (cell != null) {
				cells.add(new ProviderCell(cell.optString("title"), cell.optString("subtitle"), cell, this));
			}
		}
	}

	/** Reads the data again, rebuilds the items and cells and shows them. */
	public void refreshItems() {
		dataArray = getDataArray();
		Object cellData = formScreen.data.get("cells_data");
		cellsData = cellData instanceof JSONArray ? (JSONArray) cellData : null;
		populateItems();
		loadProviderCells();
		showRows();
	}

	private void showRows() {
		if (listView == null) {
			return;
		}
		// Every call redraws from scratch, so rows never pile up across refreshes.
		listView.removeAllViews();
		String header = getHeaderText();
		if (header != null) {
			// The header row comes first, and its tap runs the screen action with no row data.
			addRow(header, null, null).setOnClickListener(v -> openMembersScreen());
		}
		for (ListItem item : listItems) {
			addRow(item.title, item.subtitle, item.rightLabel).setOnClickListener(v -> onItemSelected(item.rawData));
		}
		for (ProviderCell cell : cells) {
			// A cell's availableNow text takes the third slot that items use for rightLabel.
			addRow(cell.title, cell.subtitle, cell.availableNow).setOnClickListener(v -> openProviderProfile(cell.rawData));
		}
	}

	private View addRow(CharSequence title, CharSequence subtitle, String rightLabel) {
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.VERTICAL);
		for (CharSequence text : new CharSequence[] {title, subtitle, rightLabel}) {
			// Null and empty texts get no TextView, so a row with only a title has one child.
			if (text != null && text.length() > 0) {
				TextView view = new TextView(activity);
				view.setText(text);
				row.addView(view);
			}
		}
		listView.addView(row);
		return row;
	}

	/** A tapped row: the screen's action runs with the row's data. */
	public void onItemSelected(JSONObject data) {
		// A list opened from a form that takes the pick (FormActions.ActionHandler) hands it back there.
		int below = navigator == null ? -1 : navigator.screens.size() - 2;
		// navigator.screens.size() - 2 is the screen under the top one. With [form, list] it is 0,
		// the form; with the list alone it is -1, and the action path runs.
		if (below >= 0 && navigator.screens.get(below) instanceof FormActions.ActionHandler) {
			((FormActions.ActionHandler) navigator.screens.get(below)).populateProviderFields(new ListItem(data.optString("title"), data.optString("subtitle"), data, this));
			// goBack after filling the form returns to it, and the list's own action is not run.
			navigator.goBack();
			return;
		}
		// Without a screen action and without a form below that takes the pick, the tap is
		// ignored.
		if (formScreen.action != null) {
			FieldAction action = new FieldAction();
			action.type = formScreen.action.type;
			action.value = formScreen.action.value;
			action.data = data;
			handleAction(action, null);
		}
	}

	public void openProviderProfile(JSONObject data) {
		onItemSelected(data);
	}

	/** The tapped header: the screen's own action runs. */
	public void openMembersScreen() {
		// formScreen.action is passed as it is, null included, with no field.
		handleAction(formScreen.action, null);
	}

	/** The screen data "header_text", null when there is none. */
	public String getHeaderText() {
		Object header = formScreen.data.get("header_text");
		return header instanceof String ? (String) header : null;
	}

	public String getScreenTitle(boolean localize) {
		return localize ? GardafenSdk.baseHelper.getLocalizedString(formScreen.title) : formScreen.title;
	}

	/** The screen data "time_zone", null when there is none. */
	public String getTimeZoneId() {
		Object zone = formScreen.data.get("time_zone");
		return zone instanceof String ? (String) zone : null;
	}

	public boolean allowsRefresh() {
		return true;
	}

	/**
	 * A refresh of the stack reloads the list: one served from a path (its "cells_path" data) is
	 * fetched again once the screen has put its params into its request; else, where the screen
	 * allows it, the served data is read again.
	 */
	@Override
	public void onActivityEvent(ActivityType type, HashMap<ActivityKey, Object> data) {
		super.onActivityEvent(type, data);
		if (type == ActivityType.REFRESH_STACK && formScreen.data.get("cells_path") instanceof String) {
			// post defers the fetch to a later pass of the main thread instead of running it
			// inside this event.
			activity.getHandler().post(this::fetchCells);
		} else if (type == ActivityType.REFRESH_STACK && allowsRefresh()) {
			refreshItems();
		}
	}

	/** Asks the "cells_path" for the cells with the request's params (on a worker thread) and shows the answer's cells_data. */
	public void fetchCells() {
		String path = (String) formScreen.data.get("cells_path");
		// The params are copied on the main thread before the thread starts, so the call sees them
		// as they are at this moment.
		HashMap<String, Object> params = new HashMap<>(request.params);
		new Thread(() -> {
			// makeApiCall runs on this worker thread, not the main one; .second holds the answer
			// object.
			Object answer = GardafenSdk.apiClientInstance.makeApiCall(ApiClient.HttpMethod.GET, path, params, false).second;
			activity.runOnUiThread(() -> {
				// An answer that is not a JSONObject leaves the list as it was.
				if (answer instanceof JSONObject) {
					// A reply without "cells_data" stores null, so refreshItems keeps the previous
					// cells.
					formScreen.data.put("cells_data", ((JSONObject) answer).optJSONArray("cells_data"));
					refreshItems();
				}
			});
		}, "list " + path).start();
	}
}
