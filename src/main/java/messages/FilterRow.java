/*
 * Extends a filter list entry with the state of a row of options: its header, the titles picked,
 * and the row view attached once it is built.
 */
package messages;

import app.screens.FilterScreen;
import filters.FilterRowView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * A filter shown as a row of options: its header, the option titles picked, and the view that
 * shows it once built.
 */
public class FilterRow extends FilterItem {
    public String headerTitle;
    /**
     * Starts empty rather than null.
     */
    public ArrayList<String> selectedFilter = new ArrayList<>();
    /**
     * This is null until a view is built for the row.
     */
    public FilterRowView filterRowView;
    /** The screen told when a picked option is to be copied to the other rows. */
    public final FilterScreen listener;

    public FilterRow(String title, String subtitle, JSONObject rawData, FilterScreen listener) {
        super(title, subtitle, rawData);
        this.listener = listener;
    }
}
