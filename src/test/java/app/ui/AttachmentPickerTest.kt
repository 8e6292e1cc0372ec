/*
 * Drives FilePicker and AttachmentUtils through Robolectric's shadows. The test grants or denies
 * permissions, reads the options dialog that is shown, fires the started pick activities, and
 * feeds results back through receiveResult. Accepted picks reach the first callback passed to
 * FilePicker, and rejected picks reach the error callback. Other tests check that reading a file's
 * size or an image's content closes each input stream, and that permission requests, a denial, and
 * the shown-dialog flag on the activity behave as expected.
 */
package app.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import api.FileResult.MediaTypeCheck
import com.gardafen.members.sdk.data.AttachmentData
import form.DrawableRes
import form.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import testing.App

@RunWith(RobolectricTestRunner::class)
class AttachmentPickerTest {
    @Test
    fun galleryAndDocumentPicksReachTheUploadCallback() {
        val activity = App.start()
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val picked = ArrayList<AttachmentData>()
        val errors = ArrayList<FilePicker.ErrorListener.ErrorType>()
        val picker = FilePicker(activity, { picked.add(it) }, { errors.add(it) })
        // With these options the dialog lists a gallery choice and a file choice, and the message
        // names the allowed extensions in upper case together with the size limit.
        picker.setOptions(FilePicker.PickerOptions(false, true, true, listOf("pdf")))
        val dialog = ShadowDialog.getLatestDialog()
        val options = dialog.findViewById<RadioGroup>(ViewIds.attachment_options)
        assertEquals(listOf("Choose Existing Photo", "Choose File"), (0 until options.childCount).map { (options.getChildAt(it) as TextView).text.toString() })
        assertEquals("Acceptable file types: PDF. 15 MB max per file.", dialog.findViewById<TextView>(ViewIds.attachment_message).text.toString())

        options.getChildAt(0).performClick()
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // The gallery pick is started with request code 33331, and the result is sent back under
        // that same intent.
        assertEquals(33331, gallery.requestCode)
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///a/b.png")))
        assertEquals(MediaTypeCheck.JPG, picked.single().fileExtension)
        // The picked attachment keeps the last path segment of the returned Uri as its upload
        // filename.
        assertEquals("b.png", picked.single().uploadFilename)

        // Options that leave only the file choice put the document picker first, so child 0 now
        // starts a pick with request code 33334.
        picker.setOptions(FilePicker.PickerOptions(false, false, true, listOf("pdf")))
        ShadowDialog.getLatestDialog().findViewById<RadioGroup>(ViewIds.attachment_options).getChildAt(0).performClick()
        val document = shadowOf(activity).nextStartedActivityForResult
        assertEquals(33334, document.requestCode)
        shadowOf(activity).receiveResult(document.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///a/x.exe")))
        // An .exe is outside the allowed "pdf" list, so it is reported as UNSUPPORTED_FILE_TYPE
        // and never reaches the upload callback; picked still holds only the earlier image.
        assertEquals(listOf(FilePicker.ErrorListener.ErrorType.UNSUPPORTED_FILE_TYPE), errors)
        assertEquals(1, picked.size)

        val icon = ImageView(activity)
        // For a PDF the thumbnail is a fixed icon resource rather than decoded content, and the
        // call returns true.
        assertTrue(FilePicker.loadThumbnail(activity, 64, icon, Uri.parse("file:///a/x.pdf"), "/a/x.pdf"))
        assertEquals(DrawableRes.pdfIcon, shadowOf(icon.drawable).createdFromResId)
        assertEquals("PDF, JPG", FilePicker.PickerOptions(true, true, true, listOf("pdf", "jpg")).extensionsLabel)
    }

    @Test
    fun aFilesSizeAndAnImagesContentCloseTheStreamsTheyRead() {
        val activity = App.start()
        val closed = ArrayList<String>()
        // Each attachment is served from a content Uri registered on the shadow resolver. The
        // stream's close is overridden to record the file's name, so the test can see which
        // streams were closed.
        fun attachment(name: String, type: MediaTypeCheck, bytes: ByteArray) = AttachmentData(null, name, name).also {
            it.uri = Uri.parse("content://files/$name")
            it.fileExtension = type
            shadowOf(activity.contentResolver).registerInputStream(it.uri, object : java.io.ByteArrayInputStream(bytes) {
                override fun close() { closed.add(name) }
            })
        }
        // A real 2 by 2 PNG is encoded so that opening the image stream has valid image bytes to
        // read.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        assertEquals(5L, AttachmentUtils.loadFileSize(activity, attachment("a.pdf", MediaTypeCheck.PDF, ByteArray(5))))
        AttachmentUtils.openUriStream(activity, attachment("b.png", MediaTypeCheck.PNG, png))
        // Both streams were closed, in the order they were opened.
        assertEquals(listOf("a.pdf", "b.png"), closed)
    }

    @Test
    fun missingPermissionsAreAskedForAndAStorageDenialIsReported() {
        val activity = App.start()
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // With both permissions denied, showing the dialog first requests CAMERA and
        // WRITE_EXTERNAL_STORAGE together under code 23456, while the activity already marks the
        // dialog as shown.
        AttachmentUtils.showAttachmentDialog(activity, {}, {}, null, null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(23456, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertTrue(activity.isAttachmentDialogShown)
        // Answering that request with denials shows the denial alert and clears the shown flag.
        activity.onRequestPermissionsResult(23456, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Permission denial error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertTrue(!activity.isAttachmentDialogShown)
        // The generated name is IMG_, then eight digits, an underscore, and six digits.
        assertTrue(AttachmentUtils.createTimestampFileName().matches(Regex("IMG_\\d{8}_\\d{6}")))
    }
}
