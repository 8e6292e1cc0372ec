/*
 * A plain mutable holder for one filter list entry's texts and its served filter JSON.
 */
package messages;

import org.json.JSONObject;

/**
 * An item of a filter list: its texts and the served filter it stands for.
 */
public class FilterItem {
    public String title;
    public String subtitle;
    /** The served filter ({filter_name, filter_header, filter_options}), null when none. */
    public JSONObject rawData;

    /**
     * Stores the arguments as they are given, with no checks.
     */
    public FilterItem(String title, String subtitle, JSONObject rawData) {
        this.title = title;
        this.subtitle = subtitle;
        this.rawData = rawData;
    }
}
