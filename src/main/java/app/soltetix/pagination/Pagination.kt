/*
 * Holds the served paging numbers; Parser reads them from JSON, where a missing page becomes 0 but
 * a missing page_size or total throws JSONException.
 */
package app.soltetix.pagination

import json.JsonParser
import org.json.JSONObject

/**
 * A served pagination (the screen data "pagination"): the page shown (from 0), the items a page
 * holds, and the number of items in all.
 */
class Pagination(val page: Int, val pageSize: Int, val total: Int) {
    object Parser : JsonParser<Pagination> {
        override fun fromJson(rawData: JSONObject) =
            Pagination(rawData.optInt("page"), rawData.getInt("page_size"), rawData.getInt("total"))
    }
}
