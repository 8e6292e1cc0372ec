/*
 * Serves a provider list screen and turns the filters picked on a modal into request parameters.
 * It builds one provider cell per JSON entry from cellsData and opens a tapped provider as a
 * profile modal. onPayload writes the picks into formScreen.data["filter_data"]. applyFilterData
 * reads "filter_data" back through AppUtils.getScreenConfig on a REFRESH_STACK event and copies it
 * into request.params. So filters reach the request only once a refresh-stack event follows the
 * payload.
 */
package app.screens

import java.util.HashMap
import org.json.JSONObject
import messages.ProviderCell
import app.ui.logError
import app.ui.AppUtils
import app.ui.PayloadListener
import screens.ScreenController
import events.ActivityType
import events.ActivityKey
import json.JsonParser
import json.JsonDeserializers
import com.gardafen.members.sdk.data.FieldAction

open class BhProviderListScreen : BaseListScreen(), PayloadListener {

    /**
     * The filters applied on the Filter modal become the "filter_data" read when it closes: the
     * ones before are cleared (all of them on Reset, a null payload), and a list of picks is sent
     * as its titles joined by commas.
     */
    override fun onPayload(screen: ScreenController?, payload: HashMap<*, *>?) {
        val filters = AppUtils.getScreenConfig(formScreen, "filter_data") as? JSONObject ?: JSONObject()
        // Keys are copied to a list before writing. Old filters are blanked instead of removed so
        // applyFilterData later sees them as empty and drops their request params. For example,
        // {"state":"CA"} plus a payload {"lang":["English","Spanish"]} gives {"state":"",
        // "lang":"English,Spanish"}.
        filters.keys().asSequence().toList().forEach { filters.put(it, "") }
        payload?.forEach { (key, value) -> filters.put(key.toString(), (value as? List<*>)?.joinToString(",") ?: value) }
        formScreen.data["filter_data"] = filters
    }

    override fun openProviderProfile(data: JSONObject) {
        onFieldChanged(
            FieldAction().apply {
                type = "modal_screen"
                value = "ConsultationBhProviderProfile"
                this.data = data
            },
            null
        )
    }

    override fun allowsRefresh(): Boolean {
        return false
    }

    override fun loadProviderCells() {
        // With no cell data the current cells are left untouched.
        val data = cellsData ?: return
        // Cleared first so that repeated loads do not append duplicate cells.
        cells.clear()
        for (index in 0 until data.length()) {
            // Entries that are not objects, or that lack "cell_data", are skipped silently.
            val providerJson = data.optJSONObject(index) ?: continue
            val cellData = providerJson.optJSONObject("cell_data") ?: continue
            // The cell shows fields from "cell_data" but keeps the whole provider JSON. Missing
            // strings read as "" and missing flags read as false.
            ProviderCell(
                cellData.optString("title"),
                cellData.optString("subtitle"),
                providerJson,
                this
            ).let {
                it.locationSubtitle = cellData.optString("location_subtitle")
                it.availableNow = cellData.optString("available_now")
                it.bhAcceptsVideo = cellData.optBoolean("accepts_video")
                it.bhCanPrescribe = cellData.optBoolean("can_prescribe")
                it.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist")
                it.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients")
                it.profileImage = cellData.optString("profile_image")
                it.graySubtitle = cellData.optString("gray_subtitle")
                it.vpcpLabel = cellData.optString("vpcp_label")
                it.vpcpTooltip = cellData.optString("vpcp_tooltip")
                cells.add(it)
            }
        }
    }

    override fun onActivityEvent(activityType: ActivityType, data: HashMap<ActivityKey, Any>?) {
        // The base handling runs before the filters are merged into the request params.
        super.onActivityEvent(activityType, data)
        if (activityType == ActivityType.REFRESH_STACK) {
            applyFilterData()
        }
    }

    private fun applyFilterData() {
        val localData = AppUtils.getScreenConfig(formScreen, "filter_data")
        // Filter data goes through the registered deserializer, falling back to the raw JSON
        val jsonData = if (localData is JSONObject) {
            val deserializer = runCatching {
                JsonDeserializers.jsonDeserializableMap[JSONObject::class] as JsonParser<JSONObject>?
                    ?: throw IllegalStateException(
                        "No [${JsonParser::class.simpleName}] found for class ${JSONObject::class}. It should be added manually to ${JsonDeserializers::class.qualifiedName}.jsonDeserializableMap"
                    )
            }
            deserializer.exceptionOrNull()?.let { JsonDeserializers.logError(it.message) }
            // If no deserializer is registered or it returns null, the raw filter JSON is used as
            // is.
            deserializer.getOrNull()?.fromJsonOrNull(localData) ?: localData
        } else {
            null
        }
        jsonData?.let { filters ->
            val keys = filters.keys()
            val urlParams = request.params
            while (keys.hasNext()) {
                val key = keys.next()
                val filterValue = filters.optString(key)
                // Null or empty filter values remove their param, so cleared filters stop being
                // sent.
                if (!filters.isNull(key) && filterValue.isNotEmpty()) {
                    // A param is written only when its value differs from the current one.
                    if (urlParams[key] != filterValue) {
                        urlParams[key] = filterValue
                    }
                } else {
                    urlParams.remove(key)
                }
            }
        }
    }
}
