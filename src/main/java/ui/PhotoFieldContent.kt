/*
 * Links the photo modal's callback to the field's own update, because onPhotoSelected forwards to
 * updatePhoto.
 */
package ui

import app.ui.PhotoModalAction
import com.gardafen.members.sdk.data.AttachmentData

/**
 * A field that holds photos (PhotoPickerFieldView): a photo coming back from the photo modal is
 * put in with updatePhoto.
 */
interface PhotoFieldContent : PhotoModalAction {
    fun applyTitleStyle()

    /** Whether the field holds at least its minimum of photos. */
    fun meetsMinimum(): Boolean

    /** Puts the photo in (at the end); [isEdit] replaces the one it was made from, [uuidRemove] drops that one. */
    fun updatePhoto(photo: AttachmentData, isEdit: Boolean, uuidRemove: String?)

    /**
     * A photo coming from the modal never names one to drop, so uuidRemove is always null on this
     * path.
     */
    override fun onPhotoSelected(photo: AttachmentData, replacing: Boolean) = updatePhoto(photo, replacing, null)
}
