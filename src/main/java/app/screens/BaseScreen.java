/*
 * A base for screens that show filter rows after their fields. bindScreen binds the fields, reads
 * getFilterData into filterData and clears rows shown before. It then adds a FilterRowView to the
 * container for each FilterRow in filterItems and records it in filterRows. getFilterData and
 * addFilterOptions are empty here.
 */
package app.screens;

import android.content.Context;

import com.gardafen.members.sdk.data.FormScreen;

import api.ApiRequest;
import filters.FilterRowView;
import messages.FilterItem;
import messages.FilterRow;
import screens.ScreenController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A screen with filter rows: the served filters (getFilterData) become filterItems
 * (rebuildFilterRows), and each FilterRow among them is shown as a FilterRowView after the fields.
 */
public abstract class BaseScreen extends ScreenController {
    public Context context;
    public final List<FilterItem> filterItems = new ArrayList<>();
    public final List<FilterRow> filterRows = new ArrayList<>();
    public JSONArray filterData;

    /** The screen under this one: the main navigator's top screen when this is a modal, else this. */
    public ScreenController getHostScreen() {
        ScreenController top = activity.navigator.controller;
        // When no controller is on top, or this screen is that controller, the screen is its own
        // host.
        return top != null && top != this ? top : this;
    }

    /** The served filters; none unless the screen says. */
    public JSONArray getFilterData() {
        return null;
    }

    /** Drops the shown rows; the screen fills filterItems again from filterData. */
    public void rebuildFilterRows() {
        for (FilterRow row : filterRows) {
            // Only rows that hold a view are removed, and each is unlinked so that a second call
            // does not remove it again.
            if (row.filterRowView != null) {
                container.removeView(row.filterRowView);
                row.filterRowView = null;
            }
        }
        filterRows.clear();
    }

    /** Builds the fields, then the filter rows of the served filters. */
    public void bindScreen(FormScreen screen) {
        // context is set before super.bindScreen so that anything reading it during binding finds
        // the activity.
        context = activity;
        super.bindScreen(screen);
        filterData = getFilterData();
        rebuildFilterRows();
        for (FilterItem item : filterItems) {
            if (item instanceof FilterRow) {
                FilterRow row = (FilterRow) item;
                container.addView(new FilterRowView(activity, row));
                filterRows.add(row);
            }
        }
    }

    /** Puts the screen's filter options into a request; the base has none. */
    public void addFilterOptions(ApiRequest request) {
    }
}
