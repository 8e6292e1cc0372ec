/*
 * Lets the user pick filters on a modal form and hands the choices back to the modal delegate when
 * it implements PayloadListener. Starting choices come from screen_data.selected_filters, and the
 * filter rows come from screen_data.filter_data. The shared map selectedFilters has two readers:
 * bindScreen uses it to check switches, and rebuildFilterRows uses it to preset list selections on
 * rows. Save rebuilds the map from the switch values, merges in each row's parsed option titles
 * and sends it; a confirmed reset merges too but sends a null payload. Both paths then go back.
 */
package app.screens;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import filters.FilterRowView;
import app.ui.FieldView;
import app.ui.JsonMapper;
import app.ui.PayloadListener;

import com.gardafen.members.sdk.ActivityBase;
import com.gardafen.members.sdk.GardafenSdk;
import com.gardafen.members.sdk.data.FormField;
import com.gardafen.members.sdk.data.FormScreen;
import com.gardafen.members.sdk.views.ClickActionListener;
import com.gardafen.members.sdk.views.SwitchCellView;

import api.ApiRequest;

import messages.FilterItem;
import messages.FilterRow;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FilterScreen extends BaseScreen {

    /**
     * Keys are field or filter names. Values are either a switch String ("Y"/"N") or an ArrayList
     * of option titles. bindScreen replaces the whole map when starting selections are present.
     */
    private HashMap<String, Object> selectedFilters = new HashMap<>();
    /**
     * Raised while syncFilterRows clicks options in other rows, so a sync that those clicks
     * trigger in turn returns at once instead of recursing.
     */
    private boolean updatingFilters = false;

    /**
     * Builds a dialog with Cancel and a single Reset button. Reset asks for a second confirmation,
     * then passes null to the delegate, so it receives no selections, and closes the screen.
     */
    private void showResetConfirmation() {
        ArrayList<FormField> fields = new ArrayList<>();

        //Create and add yes button
        FormField yesButton = new FormField();
        yesButton.title = GardafenSdk.baseHelper.getLocalizedString("Reset");
        yesButton.color = getHostScreen().formScreen.barColor;
        // An empty or "white" bar colour becomes "purple" for the Reset button; any other bar
        // colour is used as is.
        if (yesButton.color.isEmpty() || yesButton.color.equals("white")) {
            yesButton.color = "purple";
        }

        yesButton.clickActionListener = new ClickActionListener() {
            @Override
            public void onClick(FormField f) {
                activity.showConfirmDialog(true, new ActivityBase.ConfirmCallback() {
                    @Override
                    public void onConfirmed() {
                        if (formScreen.modalDelegate != null && formScreen.modalDelegate instanceof PayloadListener) {

                            //Merge filter options
                            mergeFilterOptions();

                            //Pass payload through
                            ((PayloadListener)formScreen.modalDelegate).onPayload(FilterScreen.this, null);
                        }

                        // Runs whether or not a delegate is listening, so a confirmed reset always
                        // leaves the screen.
                        activity.onBackPressed();
                    }
                });
            }
        };
        fields.add(yesButton);

        //Show alert
        activity.showDialog(GardafenSdk.baseHelper.getLocalizedString("Are you sure?"), null, null, context.getResources().getString(android.R.string.cancel), fields, false, null);
    }

    /**
     * Starts from an empty map, so earlier choices are dropped. Only String field values are kept,
     * and "N" is skipped, so an unchecked switch leaves no key. For example, switches wifi="Y" and
     * pool="N" give {wifi: "Y"}.
     */
    private void applySelectedFilters() {
        selectedFilters.clear();
        for (String key : fieldViews.keySet()) {
            if (fieldViews.get(key) instanceof FieldView) {
                Object payload = ((FieldView)fieldViews.get(key)).getFieldValue();
                if (payload != null) {
                    if (payload instanceof String) {
                        if (payload.equals("N")) {
                            continue;
                        }

                        selectedFilters.put(key, payload);
                    }
                }
            }
        }

        // Without a PayloadListener delegate nothing is merged or sent, and the screen just
        // closes.
        if (formScreen.modalDelegate != null && formScreen.modalDelegate instanceof PayloadListener) {

            //Merge filter options
            mergeFilterOptions();

            //Pass payload through
            ((PayloadListener)formScreen.modalDelegate).onPayload(this, selectedFilters);
        }

        activity.onBackPressed();
    }

    /**
     * Adds each filter row's option titles to selectedFilters under the row's filter_name. Items
     * with no raw data, an empty filter_name or no filter_options array are skipped.
     */
    private void mergeFilterOptions() {

        //Merge filter options
        for (FilterItem item : filterItems) {

            //Confirm data
            if (item.rawData == null) continue;

            //Confirm filter name string
            String filterName = item.rawData.optString("filter_name");
            if (filterName.isEmpty()) {
                continue;
            }

            //Confirm filter options array
            JSONArray filterOptions = item.rawData.optJSONArray("filter_options");
            if (filterOptions == null) {
                continue;
            }

            //Parse valid options
            Pair<ArrayList<String>, ArrayList<String>> options = FilterRowView.parseFilterOptions(filterOptions, "title");
            // An empty parsed list leaves the map as it was for this filter.
            if (options.first.size() > 0) {
                if (selectedFilters.containsKey(filterName)) {

                    //Update shared filter options
                    Object sharedOptions = selectedFilters.get(filterName);
                    // A switch String already stored under the same name is replaced by a one-item
                    // list holding that String.
                    if (sharedOptions instanceof String) {
                        ArrayList<String> mergedOptions = new ArrayList<>();
                        mergedOptions.add((String)sharedOptions);
                        selectedFilters.put(filterName, mergedOptions);
                    }
                    else if (sharedOptions instanceof ArrayList) {
                        // The stored list is changed in place and titles are appended without a
                        // duplicate check. For example, ["Indoor"] plus titles
                        // ["Indoor","Outdoor"] gives ["Indoor","Indoor","Outdoor"].
                        ArrayList<String> mergedOptions = (ArrayList<String>)sharedOptions;
                        for (String optionValue : options.first) {
                            mergedOptions.add(optionValue);
                        }
                        selectedFilters.put(filterName, mergedOptions);
                    }
                }
                else {

                    //Add new filter options
                    selectedFilters.put(filterName, options.first);
                }
            }
        }
    }

    @Override
    public JSONArray getFilterData() {
        // Returns screen_data.filter_data, or null when screen_data is not a JSONObject or
        // filter_data is missing or not an array.
        Object screenData = formScreen.data.get("screen_data");
        if (screenData != null && screenData instanceof JSONObject) {
            return ((JSONObject) screenData).optJSONArray("filter_data");
        }

        return null;
    }

    /**
     * After the base rebuild, replaces filterItems with one FilterRow per JSON object in
     * filterData. When filterData is null the existing items are kept.
     */
    @Override
    public void rebuildFilterRows() {
        super.rebuildFilterRows();

        //Validate filter data
        if (filterData == null) {
            return;
        }

        //Rebuild filter items and rows
        filterItems.clear();
        for (int i = 0; i < filterData.length(); i++) {
            JSONObject data = filterData.optJSONObject(i);
            // Entries that are not objects are skipped, so there can be fewer rows than array
            // entries.
            if (data == null) {
                continue;
            }

            //Create filter item and row
            FilterRow row = new FilterRow("test", "test", data, this);
            row.headerTitle = data.optString("filter_header");

            //Preset selected filters
            String filterName = data.optString("filter_name");
            // Only list selections are preset on rows. String switch values are applied to the
            // switches in bindScreen.
            if (!filterName.isEmpty() && selectedFilters.get(filterName) instanceof ArrayList) {
                // The row gets the same list object as the map, so later changes to either are
                // seen by both.
                row.selectedFilter = (ArrayList<String>)selectedFilters.get(filterName);
            }
            filterItems.add(row);
        }
    }

    /**
     * Runs in a fixed order: load the starting selections, adjust field padding, call
     * super.bindScreen, then set up the switches and the two buttons on the views it produced.
     */
    @Override
    public void bindScreen(FormScreen screen) {

        //Load starting filter selections
        Object screenData = screen.data.get("screen_data");
        if (screenData != null && screenData instanceof JSONObject) {
            JSONObject screenDataJson = (JSONObject)screenData;
            JSONObject startingSelections = screenDataJson.optJSONObject("selected_filters");
            if (startingSelections != null) {
                try {
                    // If the mapping throws, the previous map is kept.
                    selectedFilters = JsonMapper.toMap(startingSelections);
                } catch (Exception e) {
                }
                // Once removed, a later bind of the same screen keeps the current selections
                // instead of reloading the starting ones.
                screenDataJson.remove("selected_filters");
            }
        }

        //Customize form
        for (int i = 0; i < screen.fields.size(); i++) {
            FormField field = screen.fields.get(i);
            if (field == null) {
                continue;
            }

            if (field.name.equals("featuresHeading")) {
                field.padding.top = 10;
            }
            else if (field.name.equals("filterByHeading")) {
                field.padding.top = 11;
                field.padding.bottom = -16;
            }
        }
        super.bindScreen(screen);

        //Update checkbox views
        for (String key : fieldViews.keySet()) {
            View fieldView = fieldViews.get(key);
            if (fieldView instanceof SwitchCellView) {
                SwitchCellView switchView = (SwitchCellView)fieldView;

                //Look up selected filter value
                Object selectedValue = selectedFilters.get(key);
                // A switch is checked only for the exact String "Y". A list, "N" or a missing key
                // leaves it unchecked.
                if (selectedValue != null && selectedValue instanceof String && selectedValue.equals("Y")) {
                    switchView.setChecked(true);
                }
                else {
                    switchView.setChecked(false);
                }
            }
        }

        //Add on click interpreter to save button
        View view = fieldViews.get("saveButton");
        if (view != null && view instanceof FieldView) {
            ((FieldView)view).getField().clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField f) {
                    applySelectedFilters();
                }
            };

            //Update layout
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
                // The margins are given in dp and converted with the display density. At density
                // 2.0 the top margin shrinks by 65 px and the bottom margin grows by 7 px.
                mlp.topMargin -= Math.round(32.5f * GardafenSdk.displayDensity);
                mlp.bottomMargin += Math.round(3.5f * GardafenSdk.displayDensity);
            }
        }

        //Add on click interpreter to reset button
        view = fieldViews.get("resetButton");
        if (view != null && view instanceof FieldView) {
            ((FieldView)view).getField().clickActionListener = new ClickActionListener() {
                @Override
                public void onClick(FormField f) {
                    showResetConfirmation();
                }
            };
        }
    }

    @Override
    public void addFilterOptions(ApiRequest request) {
        super.addFilterOptions(request);

        //Parse available filter options values
        ArrayList<String> options = new ArrayList<>();
        for (FilterItem item : filterItems) {
            if (item.rawData == null) continue;
            JSONArray filterOptions = item.rawData.optJSONArray("filter_options");
            if (filterOptions == null) continue;

            //Parse options list
            Pair<ArrayList<String>, ArrayList<String>> optionsPair = FilterRowView.parseFilterOptions(filterOptions, "value");
            options.addAll(optionsPair.first);
        }

        //Update request
        request.body.put("filter_options", options);
    }

    /**
     * Makes every other row that has an option with the same key show the same selected text, by
     * clicking that option. It does nothing when there are no rows, a sync is already running, the
     * key is empty or valueView is null.
     */
    public void syncFilterRows(String keyToSync, TextView valueView) {
        if (filterRows.size() <= 0) {
            return;
        }

        //Ensure not already updating
        if (updatingFilters) {
            return;
        }

        //Confirm key
        if (keyToSync.isEmpty()) {
            return;
        }

        //Confirm value
        if (valueView == null) {
            return;
        }

        //Sync other value views if they have views with the same key
        updatingFilters = true;
        for (FilterRow row : filterRows) {
            if (row.filterRowView != null && row.filterRowView.filterOptionViews.containsKey(keyToSync)) {
                TextView textView = row.filterRowView.selectedValueView;
                // A row whose selected text already matches valueView is not clicked, which also
                // spares the row the change came from.
                if (textView != null && !textView.getText().toString().equals(valueView.getText().toString())) {
                    row.filterRowView.filterOptionViews.get(keyToSync).callOnClick();
                }
            }
        }
        updatingFilters = false;
    }
}
