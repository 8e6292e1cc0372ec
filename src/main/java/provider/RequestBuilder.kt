/*
 * Builds and fills the ApiRequest for the current screen from state held by VcDataProvider.
 * buildRequest copies the provider's stored request, creating one first if none exists, and lets
 * the current screen prepare that copy. populateParams adds session, member, screen-option, device
 * and permission values to the params of a given request. Later writes to the same key overwrite
 * earlier ones, so the order of steps decides which source wins.
 */
package provider

import android.content.pm.PackageManager
import api.ApiRequest
import app.ui.AppUtils
import app.ui.JsonMapper
import com.gardafen.members.sdk.GardafenSdk
import form.ConfigResIds
import form.StringResIds
import org.json.JSONException
import org.json.JSONObject

class RequestBuilder(private val vcDataProvider: VcDataProvider) {

    fun populateParams(request: ApiRequest) {
        val data = vcDataProvider.dataStore!!

        // This option skips every step below, including supported_biometrics.
        if (data.params.contains("TDScreenOptionDontSendParams")) {
            return
        }

        val state = vcDataProvider.session
        if (state?.jsonParams != null) {
            // Any failure while converting the session's JSON is swallowed, leaving the params as
            // they were.
            try {
                request.params.putAll(JsonMapper.toMap(vcDataProvider.session?.jsonParams))
            } catch (ignored: Exception) {
            }

        }

        request.applyScreen(vcDataProvider.currentScreen)

        // The member id is sent only when a user is logged in and the activity does not ask for it
        // to be omitted.
        if (GardafenSdk.currentUser != null && !AppUtils.shouldOmitMemberId(vcDataProvider.activity)) {
            request.params["logged_in_member_id"] = GardafenSdk.currentUser?.memberID
        }

        val paramsStore = vcDataProvider.params
        if (paramsStore.size > 0) {
            // A HashMap copies only its String keys; a JSONObject copies all keys. Any other
            // value, or no url_request_data at all, sends the whole params store under
            // "selectedData".
            if (paramsStore.containsKey("url_request_data") && paramsStore.get("url_request_data") is HashMap<*, *>) {
                val requestData = paramsStore.get("url_request_data") as HashMap<*, *>
                for (key in requestData.keys) {
                    if (key is String) {
                        request.params[key] = requestData[key]
                    }
                }
            } else if (paramsStore.containsKey("url_request_data") && paramsStore.get("url_request_data") is JSONObject) {
                val requestData = paramsStore.get("url_request_data") as JSONObject

                if (requestData.keys().hasNext()) {
                    val keys = requestData.keys()

                    while (keys.hasNext()) {
                        val key = keys.next()

                        try {
                            // A key whose value cannot be read is skipped, and the remaining keys
                            // are still copied.
                            request.params[key] = requestData.get(key)
                        } catch (e: JSONException) {

                        }

                    }
                }
            } else {
                request.params["selectedData"] = paramsStore
            }
        }

        val resources = vcDataProvider.sdkContext.resources
        val kinsaPackageName = resources.getString(StringResIds.kinsaPackageName)
        val kinsaInstalled = AppUtils.isAppInstalled(vcDataProvider.sdkContext, kinsaPackageName)

        // The flag is only ever set to true; when the app is missing or the option is absent, the
        // key is not sent.
        if (data.params.contains("TDScreenOptionKinsaAvailability") && kinsaInstalled) {
            request.params["is_kinsa_app_available"] = true
        }

        /**
         * Send the demo mode status unless the resource flag turns it off
         */
        if (!vcDataProvider.activity
                .getResources().getBoolean(ConfigResIds.disableDemoModeParam) && GardafenSdk.getBooleanPreference("demo_mode_enabled", false)
        ) {
            // Sent as the string "1", not as a boolean.
            request.params["demo_mode_enabled"] = "1"
        }

        /**
         * Screens tagged with this option also send the app entry params
         */
        if (data.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            // Current state of the bluetooth service
            request.params["service_status_bluetooth"] = AppUtils.getBluetoothServiceStatus()

            // Current state of the location service
            request.params["service_status_location"] = AppUtils.getLocationServiceStatus(vcDataProvider.sdkContext)

            // Current state of the app permission for location
            request.params["permission_status_location"] = AppUtils.getPermissionStatus(vcDataProvider.sdkContext, "android.permission.ACCESS_FINE_LOCATION")

            // Location permission is not granted yet, so it can still be requested
            if (vcDataProvider.activity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // Set only when permission is not yet granted; otherwise the key is left out
                // rather than sent as false.
                request.params["can_ask_for_location_permission"] = true
            }
        }
        // Always added unless the DontSendParams option returned early.
        request.params["supported_biometrics"] = vcDataProvider.activity.biometricHelper.getSupportedBiometrics()
    }

    fun buildRequest(): ApiRequest {

        // Storing a new request on the provider means later readers of eventHandler find one; the
        // screen then prepares the copy, not the stored request itself.
        if (vcDataProvider.eventHandler == null) vcDataProvider.eventHandler = ApiRequest()
        val request = vcDataProvider.eventHandler?.copy() ?: ApiRequest()
        val data = vcDataProvider.dataStore!!
        vcDataProvider.currentScreen.prepareRequest(request)

        // A missing member_id on this screen is recorded as an exception, but the request is still
        // returned.
        if(data.name == "ConsultationMembers") {
            val memberId = request.params.get("member_id")?.toString()
            if(memberId.isNullOrEmpty()) {
                GardafenSdk.baseHelper.recordException(Exception("ConsultationMembers, member_id empty"))
            }
        }
        return request
    }
}
