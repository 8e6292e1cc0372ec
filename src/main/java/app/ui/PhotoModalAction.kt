package app.ui

import com.gardafen.members.sdk.data.AttachmentData

/**
 * What a photo modal (PhotoUploadScreen) hands its photo back to: the view that opened it.
 */
interface PhotoModalAction {
    /** The photo chosen in the modal; [replacing] when it takes the place of one already held. */
    fun onPhotoSelected(photo: AttachmentData, replacing: Boolean)
}
