/*
 * Shows one attachment for review and either hands it back to a photo modal action or submits it
 * through ClickActionListener. onScreenLoaded must run first, since it sets the lateinit photo
 * from screen.data["photo_data"] and creates the FilePicker used by changePhoto. A new pick goes
 * through previewPhoto, which replaces photo. photoUuid and replacingPhoto are public and set by
 * the caller, and they decide whether submitting reuses an existing upload.
 */
package app.screens

import android.os.Build
import android.view.inputmethod.EditorInfo
import com.newrelic.agent.android.instrumentation.Instrumented
import com.gardafen.members.sdk.data.AttachmentData
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.FormScreen
import com.gardafen.members.sdk.views.PhotoPickerFieldView
import com.gardafen.members.sdk.views.PhotoView
import com.gardafen.members.sdk.views.RetryButton
import com.gardafen.members.sdk.views.TdFormField
import app.ui.ClickActionListener
import app.ui.FilePicker
import app.ui.PhotoModalAction
import app.util.StringResources
import api.FileResult
import screens.ScreenController

@Instrumented
class PhotoUploadScreen : ScreenController() {

    private var photoNameField: FormField? = null
    private var attachmentTypeField: FormField? = null
    private var photoPreviewField: FormField? = null

    /**
     * Reading this before onScreenLoaded throws UninitializedPropertyAccessException.
     */
    lateinit var photo: AttachmentData
    var photoUuid: String? = null
    private var photoPreviewView: PhotoView? = null
    var replacingPhoto = false
    var photoEnabled = false
    var photoRequired = false
    @JvmField
    var addToConsultButton: RetryButton? = null
    lateinit var hostScreen: ScreenController

    fun getPhotoNameView() = photoNameField?.view as? TdFormField
    private fun getAttachmentTypeView() = attachmentTypeField?.view as? TdFormField

    override fun configureEditor() {
        // The photo name keyboard shows a Done action.
        getPhotoNameView()?.editText?.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    override fun onAction(name: String) {
        when (name) {
            "addPhotoToConsult" -> submitPhoto()
            "changePhoto" -> changePhoto()
            else -> super.onAction(name)
        }
    }

    override fun onFieldChanged(action: FieldAction?, field: FormField?) {
        when (action?.value) {
            "/photo_uploads" -> submitPhoto()
            else -> super.onFieldChanged(action, field)
        }
    }

    private fun submitPhoto() {
        getAttachmentTypeView()?.let {
            // The chosen attachment type is copied onto the photo before either submit path.
            photo.type = it.getFieldValue()
        }
        // An already uploaded photo opened from the photo modal is handed back instead of uploaded again
        if (photoUuid != null || replacingPhoto) {
            val uuid = photoUuid
            // The photo is handed back only while the current photo still carries the given uuid
            // and the modal data holds the expected view.
            if (uuid != null && uuid == this.photo.uuid) {
                if (formScreen.data["photo_modal_action_data"] is PhotoPickerFieldView) {
                    val action = formScreen.data["photo_modal_action_data"] as PhotoModalAction
                    photo.uuid = photoUuid
                    getPhotoNameView()?.let { photo.title = it.getFieldValue() }
                    action.onPhotoSelected(photo, replacingPhoto)
                    // Closes this screen, and the return skips the ClickActionListener path.
                    activity.onBackPressed()
                    return
                }
            }
        }

        // A "PhotoModal" screen is dismissed before the click action runs.
        if (formScreen.name == "PhotoModal") {
            dismiss()
        }
        ClickActionListener(this).execute()
    }

    private fun previewPhoto(attachmentData: AttachmentData) {
        this.photo = attachmentData

        val fileType: FileResult.MediaTypeCheck = attachmentData.getFileExtension(activity)
        photoPreviewView?.let { preview ->
            if (!isNonImageFormat(fileType)) {
                preview.setPhoto(attachmentData)
                preview.contentDescription = StringResources.localize("Image Preview")
            }
        }

        // With no usable image, after 300 ms the screen goes back and a "Download Error" message
        // is shown.
        if (!attachmentData.hasValidImage()) {
            activity.handler.postDelayed({
                navigator.goBack()
                activity.showErrorMessage(StringResources.localize("Download Error"))
            }, 300)
        }
    }

    private fun changePhoto() {
        filePicker.configure(photoEnabled, photoRequired)
    }

    override fun onScreenLoaded(screen: FormScreen) {
        photo = screen.data["photo_data"] as AttachmentData
        photoNameField = FormField.getFieldByName(screen.fields, "photoName")
        attachmentTypeField = FormField.getFieldByName(screen.fields, "ref_attachment_type_cd")
        photoPreviewField = FormField.getFieldByName(screen.fields, "photoPreview")
        photoNameField?.run {
            text = photo.title
            color = screen.barColor
        }
        val photoType: FileResult.MediaTypeCheck = photo.getFileExtension(activity)
        photoPreviewField?.run {
            // Images keep their preview field. Other types become a centered web image whose path
            // is built from the extension, so "pdf" gives "/api/v2/images/pdf_icon.png".
            if (!isNonImageFormat(photoType)) return@run
            type = "webImage"
            params.add("TDFieldOptionTextAlignCenter")
            image = "/api/v2/images/" + photoType.extension + "_icon.png"
            text = "{400,400}"
        }
        super.onScreenLoaded(screen)
        photoPreviewView = photoPreviewField?.view as? PhotoView
        val button = FormField.getFieldByName(screen.fields, "addToConsultButton").view as? RetryButton
        addToConsultButton = button
        // A known uuid means an existing upload is being edited, so the button reads "Save
        // changes".
        if (photoUuid != null && button != null) {
            button.text = StringResources.localize("Save changes")
        }
        previewPhoto(photo)
        // A null pick, such as a cancelled picker, keeps the current photo.
        filePicker = FilePicker(activity) { pickedPhoto ->
            if (pickedPhoto != null) {
                previewPhoto(pickedPhoto)
            }
        }
    }

    fun AttachmentData?.hasValidImage(): Boolean {
        if (this == null) return false
        // From Android Q on only a uri counts. Earlier versions also accept a non-empty file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return uri != null
        return !pathTo.isNullOrEmpty() || uri != null
    }

    private fun isNonImageFormat(type: FileResult.MediaTypeCheck): Boolean {
        // Only PNG, GIF, JPG and JPEG count as images. Every other media type gets the icon
        // treatment.
        return type != FileResult.MediaTypeCheck.PNG && type != FileResult.MediaTypeCheck.GIF &&
                type != FileResult.MediaTypeCheck.JPG && type != FileResult.MediaTypeCheck.JPEG
    }

    companion object {
        @JvmField
        val UPLOAD_ERROR_TITLE: String = StringResources.localize("Upload Error")
    }
}
