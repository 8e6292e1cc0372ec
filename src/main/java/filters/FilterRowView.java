/*
 * Builds the view of one filter row and keeps three things in step: the row's picks, its served
 * options' "selected" flags and the shown summary. Picks are held as titles in row.selectedFilter,
 * while option views are keyed by value. Each tap toggles the title, rewrites the flag, refreshes
 * the summary and passes the value to row.listener so other rows can follow. parseFilterOptions
 * later reads those flags back out of the served array.
 */
package filters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardafen.members.sdk.GardafenSdk;

import messages.FilterRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a filter row: its header, the titles picked, and one view per option (by option value);
 * tapping an option picks or unpicks it and asks the screen to copy it to the other rows.
 */
public class FilterRowView extends LinearLayout {
    public final Map<String, View> filterOptionViews = new LinkedHashMap<>();
    public TextView selectedValueView;

    public FilterRowView(Context context, FilterRow row) {
        super(context);
        setOrientation(VERTICAL);
        row.filterRowView = this;
        TextView header = new TextView(context);
        header.setText(row.headerTitle);
        header.setTypeface(GardafenSdk.typefaceBold);
        addView(header);
        selectedValueView = new TextView(context);
        selectedValueView.setText(TextUtils.join(", ", row.selectedFilter));
        addView(selectedValueView);
        JSONArray options = row.rawData == null ? null : row.rawData.optJSONArray("filter_options");
        // Without served options the view holds only the header and the summary.
        if (options == null) {
            return;
        }
        for (int i = 0; i < options.length(); i++) {
            JSONObject served = options.optJSONObject(i);
            // Options without a value get no view, and their served flag is left untouched.
            if (served == null || served.optString("value").isEmpty()) {
                continue;
            }
            String value = served.optString("value");
            String title = served.optString("title");
            // Served flags are first brought in line with picks already in the row, matched by
            // title.
            pick(served, row.selectedFilter.contains(title));
            TextView option = new TextView(context);
            option.setText(title);
            option.setOnClickListener(v -> {
                // remove returns false when the title was not picked, so the tap adds it; a picked
                // title is removed instead.
                if (!row.selectedFilter.remove(title)) {
                    row.selectedFilter.add(title);
                }
                pick(served, row.selectedFilter.contains(title));
                selectedValueView.setText(TextUtils.join(", ", row.selectedFilter));
                row.listener.syncFilterRows(value, selectedValueView);
            });
            // Two options with the same value both get views, but the map keeps only the later
            // one.
            filterOptionViews.put(value, option);
            addView(option);
        }
    }

    /** Marks the served option as picked or not ("selected"), where the screen reads the picks. */
    private static void pick(JSONObject option, boolean picked) {
        try {
            option.put("selected", picked);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The picked options' values under key (first) and their titles (second), for each option
     * object that is marked "selected" and has a non-empty value under key.
     */
    public static Pair<ArrayList<String>, ArrayList<String>> parseFilterOptions(JSONArray options, String key) {
        // With key "value" and options {value "a", title "A", selected true} and {value "", title
        // "B", selected true}, the result is (["a"], ["A"]); the second option is skipped for its
        // empty value.
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            if (option == null || !option.optBoolean("selected") || option.optString(key).isEmpty()) {
                continue;
            }
            values.add(option.optString(key));
            titles.add(option.optString("title"));
        }
        return new Pair<>(values, titles);
    }
}
