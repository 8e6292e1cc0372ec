/*
 * Base for search screens. Binding takes the first TdFormField found among the field views, adds a
 * row container and watches the field's text. Each edit starts a SearchTask on the thread pool,
 * which returns the first array in the answer. onPostExecute hands that array to showTreatments,
 * which rebuilds the rows on the UI thread. The subclass names each row through getItemName.
 */
package app.screens;

import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.TdFormField;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import screens.ScreenController;

/**
 * A search over a served list: the text of the screen's first input field is searched at the
 * path of the screen's "search_path" data (GET ?term=), and the found items are shown as rows
 * below the fields. A tapped row fills the search text and becomes the extra data of the entry.
 */
public abstract class TreatmentListScreen extends ScreenController {
	/**
	 * The objects of the latest answer, indexed like the rows, and getItemName reads positions in
	 * this list.
	 */
	public final List<JSONObject> treatments = new ArrayList<>();
	public AsyncTask<String, Void, JSONArray> loadTask;
	public TdFormField searchField;
	/**
	 * The object of the last tapped row, or null until a row is tapped.
	 */
	public JSONObject extraJson;
	private LinearLayout rows;

	public abstract String getItemName(int position);

	@Override
	public void onScreenBound(FormScreen screen) {
		super.onScreenBound(screen);
		for (View view : fieldViews.values()) {
			if (view instanceof TdFormField) {
				searchField = (TdFormField) view;
				break;
			}
		}
		rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		container.addView(rows);
		if (searchField != null && searchField.getEditText() != null) {
			searchField.getEditText().addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					onQueryChanged(s.toString());
				}
			});
		}
	}

	/** Searches for the query on a worker thread; the answer's items replace the rows. */
	public void onQueryChanged(String query) {
		Object path = formScreen.data.get("search_path");
		// A blank query or a missing string search_path sends nothing, so the rows keep their last
		// results.
		if (!(path instanceof String) || query.trim().isEmpty()) {
			return;
		}
		if (searchField != null) {
			searchField.showLoading();
		}
		loadTask = new SearchTask(this);
		// Each edit starts its own task, and the thread pool lets several searches run at once.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String) path, query.trim());
	}

	void showTreatments(JSONArray found) {
		if (searchField != null) {
			searchField.hideLoading();
		}
		treatments.clear();
		rows.removeAllViews();
		// Non-object entries are skipped, so positions count only objects, and a null answer
		// empties the list.
		for (int i = 0; found != null && i < found.length(); i++) {
			if (found.optJSONObject(i) != null) {
				treatments.add(found.optJSONObject(i));
			}
		}
		for (int i = 0; i < treatments.size(); i++) {
			// Copied into a final local so each row's click reads its own position.
			final int position = i;
			TextView row = new TextView(activity);
			row.setText(getItemName(i));
			row.setOnClickListener(v -> {
				extraJson = treatments.get(position);
				if (searchField != null) {
					searchField.setTextValue(getItemName(position));
				}
			});
			rows.addView(row);
		}
	}

	/** The first list in the search answer. */
	private static final class SearchTask extends AsyncTask<String, Void, JSONArray> {
		private final TreatmentListScreen screen;

		SearchTask(TreatmentListScreen screen) {
			this.screen = screen;
		}

		@Override
		protected JSONArray doInBackground(String... pathAndTerm) {
			// The term goes first and the path second in this call.
			JSONObject answer = GardafenSdk.apiClientInstance.searchEhrTerm(screen.activity, pathAndTerm[1], pathAndTerm[0]).second;
			if (answer == null) {
				return null;
			}
			// Keys are tried in the JSONObject's order and the first array found is returned. When
			// no key holds an array, the result is null.
			for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
				JSONArray list = answer.optJSONArray(keys.next());
				if (list != null) {
					return list;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONArray found) {
			screen.showTreatments(found);
		}
	}
}
