/*
 * Wraps a served file entry with its filename for json.JsonParser callers.
 */
package com.gardafen.members.sdk.data

import org.json.JSONObject

/**
 * A file the server keeps for the member: its name and the served data.
 */
class FileData(val filename: String, val rawData: JSONObject) {
    /** Makes a FileData of a served file; an entry without a "filename" is no file. */
    object JsonDeserializer : json.JsonParser<FileData> {
        /**
         * getString throws a JSONException when "filename" is absent.
         */
        override fun fromJson(rawData: JSONObject): FileData = FileData(rawData.getString("filename"), rawData)
    }
}
