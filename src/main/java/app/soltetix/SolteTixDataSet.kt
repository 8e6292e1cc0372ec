/*
 * Replaces one keyed data set inside the screen's templated list data, filling an existing array
 * in place or adding a new one.
 */
package app.soltetix

import app.util.getScreenData
import app.util.putObject
import app.util.replaceElements
import com.gardafen.members.sdk.data.FormScreen
import org.json.JSONArray
import org.json.JSONObject

internal fun FormScreen.replaceDataSet(newDataSet: JSONArray, dataSetKey: String) {
	val solteTix = getScreenData()?.optJSONObject("templated_list") ?: return

	val data = solteTix.optJSONObject("data") ?: JSONObject()
	val listData = data.optJSONArray(dataSetKey)

	if (listData != null) {
		replaceElements(listData, newDataSet)
	} else {
		data.put(dataSetKey, newDataSet)
	}

	// Writing back matters when the data object was newly created above, since it is not yet
	// attached.
	solteTix.putObject("data", data)
}
