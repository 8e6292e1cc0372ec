/*
 * The upload runs on its own thread, and the answer is handed back to the UI thread before any
 * view or opener is touched. The photo object is changed in place.
 */
package app.ui

import app.screens.PhotoUploadScreen
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.AttachmentData
import org.json.JSONObject
import screens.ScreenController
import threading.ThreadProvider

/**
 * Runs a photo screen's own action: its photo ("photo_data") is uploaded to the action's path with
 * the form's values, on a worker thread. The answer goes to whoever opened the screen
 * ("photo_modal_action_data"): a JsonCallback gets it whole, a PhotoModalAction gets the photo with
 * the uuid the server gave it and the name typed on the screen. A failed upload is shown.
 */
class ClickActionListener(private val controller: ScreenController) {

    fun execute() {
        val screen = controller.formScreen
        // When the screen has no photo or its action has no path, execute returns without
        // uploading and shows nothing.
        val photo = screen.data["photo_data"] as? AttachmentData ?: return
        val path = screen.action?.value ?: return
        // The form params are copied into a new map, so adding attachment_type_cd leaves the built
        // form data as it was.
        val metadata = HashMap<String, Any?>(controller.buildFormData().params)
        metadata["attachment_type_cd"] = photo.type
        ThreadProvider.newThread({
            val result = GardafenSdk.apiClientInstance.makeMultiPartApiCall(path, photo, metadata, null)
            // result.first is the success flag and result.second the body, which is kept only when
            // it is a JSONObject.
            controller.activity.runOnUiThread { onUploaded(photo, result.second as? JSONObject, result.first) }
        }, "upload $path").start()
    }

    private fun onUploaded(photo: AttachmentData, json: JSONObject?, success: Boolean) {
        // A body that is not a JSONObject counts as a failure even when the call reports success.
        if (!success || json == null) {
            controller.showError(PhotoUploadScreen.UPLOAD_ERROR_TITLE)
            return
        }
        // optString keeps the photo's current uuid when the answer has no "uuid" key.
        photo.uuid = json.optString("uuid", photo.uuid)
        (controller as? PhotoUploadScreen)?.getPhotoNameView()?.let { photo.title = it.getFieldValue() }
        // An opener of any other type, or none, gets nothing, although the photo's uuid and title
        // have already been set.
        when (val opener = controller.formScreen.data["photo_modal_action_data"]) {
            is AttachmentUtils.JsonCallback -> opener.onResponse(json)
            is PhotoModalAction -> opener.onPhotoSelected(photo, (controller as? PhotoUploadScreen)?.replacingPhoto == true)
        }
    }
}
