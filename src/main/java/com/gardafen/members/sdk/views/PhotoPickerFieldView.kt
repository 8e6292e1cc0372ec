/*
 * Renders a form field where members attach photos, as a grid of add-photo buttons arranged three
 * to a row, and reports the chosen photos back to the form. The constructor reads hidden fields on
 * the screen to set the maximum and minimum photo counts, then builds a hidden row for every row
 * after the first. A tap on an empty button opens the file picker, and the picked attachment goes
 * to a modal upload screen. That screen passes the photo back through updatePhoto, which stores it
 * in photosArray and calls refreshPickers. refreshPickers redraws the thumbnails, shows the rows
 * that are needed and clears the error once the minimum is met.
 */
package com.gardafen.members.sdk.views

import android.net.Uri
import android.graphics.Color
import android.transition.TransitionManager
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.AttachmentData
import com.gardafen.members.sdk.data.FormDialogs
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.screens.PhotoUploadScreen
import java.io.ByteArrayOutputStream
import json.JsonDeserializers
import json.JsonParser
import units.DensityUtils
import org.json.JSONObject
import form.Dimens
import form.DrawableRes
import form.ViewIds
import res.ViewTagKeys
import screens.ScreenController
import threading.ThreadProvider
import app.typography.FieldRenderer
import app.typography.LabelTextStyles
import app.ui.AppUtils
import app.ui.AttachmentUtils
import app.ui.ColorResolver
import app.ui.ErrorHandler
import app.ui.FieldLabels
import app.ui.FieldValidator
import app.ui.FieldView
import app.ui.FilePicker
import ui.PhotoFieldContent
import app.ui.TdLog
import app.ui.ViewAncestors
import app.util.StringResources
import app.util.StyleApplier

// Photo field: up to 3 images per row.
class PhotoPickerFieldView(
    private val mainActivity: MainActivity,
    private val controller: ScreenController,
    override val field: FormField,
) : LinearLayout(mainActivity), FieldView, PhotoFieldContent, FieldValidator {

    companion object {
        /**
         * Builds the view and hands it to FieldRenderer, then announces the field as attached. The
         * parent is force-unwrapped, so a null parent throws before anything is attached. The
         * returned Boolean is whatever FieldRenderer.attach reports.
         */
        fun attach(
            context: MainActivity,
            parent: ViewGroup?,
            field: FormField,
            index: Int,
            controller: ScreenController
        ): Boolean {
            val photoPickerFieldView =
                PhotoPickerFieldView(
                    context,
                    controller,
                    field
                )
            val wrapped = FieldRenderer.attach(context, parent!!, index, photoPickerFieldView, field)
            FieldRenderer.notifyAttached(context, field)
            return wrapped
        }
    }

    /**
     * Supplies getFormErrorModel. errorStatus is the flag that setErrorStatus keeps and
     * isErrorStatus returns.
     */
    private val errorHandler: ErrorHandler = ErrorHandler(field)
    private var errorStatus: Boolean = false
    private val photoContainer: LinearLayout
    private val rows: ArrayList<LinearLayout> = ArrayList<LinearLayout>()
    /**
     * Holds the photos in display order: the photo at index n is drawn in the picker at index n of
     * pickersArray. The list is public because the form reads it from outside.
     */
    val photosArray: ArrayList<AttachmentData> = ArrayList<AttachmentData>()
    /**
     * Starts at 3 and is replaced in init. It sets both the number of pickers created and the
     * number of rows, one row per three pickers, rounded up.
     */
    private var maxImages: Int = 3
    private val minImages: Int
    private val pickersArray: ArrayList<AddPhotoButton> = ArrayList<AddPhotoButton>()
    /**
     * Called with the attachment the user picks, and opens the upload modal for it.
     */
    private val photoSelector: FilePicker = FilePicker(this.mainActivity) { attachment ->
        openPhotoModal(attachment)
    }
    private var titleView: FormTextLabelTextView?
    private val errorView: TextView
    /**
     * Evaluated only once, on the first transition. It looks for the nearest ancestor with the
     * sceneRoot id and otherwise uses the direct parent. If it is first read before the view has a
     * parent, the cached result is null and transitions are skipped from then on.
     */
    private val sceneRootLazy: Lazy<ViewGroup?> = lazy<ViewGroup?> {
        var parentGroup: ViewGroup? =
            ViewAncestors.findParentGroup(this@PhotoPickerFieldView, ViewIds.sceneRoot)
        if (parentGroup == null) {
            val parent = getParent()
            parentGroup = parent as? ViewGroup
        }
        parentGroup
    }

    private val pickerClickListener: View.OnClickListener =
        View.OnClickListener { view -> onPickerClicked(view) }

    init {
        // Links the field model back to this view before any other setup runs.
        field.view = this
        setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        setOrientation(VERTICAL)
        val uploadLimitField = FormField.getFieldByName(
            field.screen.hiddenFields, "photo_upload_limit"
        )
        // The hidden "photo_upload_limit" value counts only when the field params contain
        // TDFieldOptionAllowMoreImages. A missing value, an unparseable value or a missing option
        // all fall back to 3. For example, a limit of "7" with the option set gives maxImages 7,
        // and "abc" gives 3.
        maxImages = (run<Int?> {
            val text =
                uploadLimitField?.text
            val limitText: String? =
                if (text != null && field.params?.contains("TDFieldOptionAllowMoreImages") == true) text else null
            limitText?.toIntOrNull()
        } ?: 3)
        val minimumLimitField = FormField.getFieldByName(
            field.screen.hiddenFields, "photo_minimum_limit"
        )
        // Parsing of the hidden minimum is left to AppUtils.parseLimit. meetsMinimum,
        // refreshPickers and the error message all compare against this value.
        minImages = AppUtils.parseLimit(minimumLimitField?.text)
        val title =
            field.title
        // A non-blank field title is used as it is. Otherwise a formatted default that names
        // maxImages is used, and "" if formatting returns null.
        val displayTitle: CharSequence = title?.takeIf { !it.isBlank() } ?: StringResources.format(
            "Share up to %s photos with the doctor",
            maxImages
        ) ?: ""
        // Adds a title label when the field has its own non-blank title, or whenever the limit is
        // exactly 3. A blank title with a limit of 6 leaves titleView null, so setErrorStatus and
        // applyTitleStyle have nothing to recolor.
        if ((displayTitle.length > 0 && field.title == displayTitle) || maxImages == 3) {
            val formTextLabelTextView = FormTextLabelTextView(mainActivity)
            formTextLabelTextView.setText(displayTitle)
            StyleApplier.applyStyle(formTextLabelTextView, LabelTextStyles.captionMedium)
            formTextLabelTextView.setTextColor(-11118761)
            addView(formTextLabelTextView)
            titleView = formTextLabelTextView
        } else {
            titleView = null
        }
        // Gives one row per three pickers, rounded up. A limit of 7 gives ceil(7 / 3.0) = 3 rows,
        // and the weight sum lets each row take an equal share.
        val rowCount = Math.ceil(maxImages / 3.0).toInt()
        photoContainer =
            LinearLayout(mainActivity)
        photoContainer.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        photoContainer.setOrientation(VERTICAL)
        photoContainer.setWeightSum(rowCount.toFloat())
        addView(photoContainer)
        var remaining = maxImages
        val color = field.color
        // The picker tint comes from the field color when it is non-blank and falls back to the
        // screen bar color.
        val pickerColor: String? = color?.takeIf { !it.isBlank() } ?: field.screen?.barColor
        val resolvedColor = ColorResolver.resolve(mainActivity, pickerColor)
        for (i in 0..<rowCount) {
            val row =
                LinearLayout(mainActivity)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            layoutParams.topMargin = DensityUtils.dp(10)
            row.setWeightSum(3.0f)
            row.setLayoutParams(layoutParams)
            rows.add(row)
            photoContainer.addView(row)
            // photosArray is still empty during construction, so every row after the first starts
            // hidden. refreshPickers shows the others as photos arrive.
            if (i > 0 && photosArray.size < 3) {
                row.setVisibility(View.GONE)
            }
            // Fills each row with up to three pickers until the limit runs out. With maxImages 7,
            // rows 0 and 1 get three pickers each and row 2 gets one.
            while (row.getChildCount() < 3 && remaining > 0) {
                val picker = createPicker(row, resolvedColor)
                pickersArray.add(picker)
                // This is read after the picker has been added, so the child count already
                // includes it. The first picker in row 1 is tagged 3 + 1 = 4.
                val pickerIndex = (i * 3) + row.getChildCount()
                if (GardafenSdk.isAnalyticsReady) {
                    picker.setTag(ViewTagKeys.photoIndex, pickerIndex)
                }
                remaining--
            }
        }
        errorView = createErrorView()
        addView(errorView)
    }

    /**
     * Does nothing when no screen with the modal name is registered. The photo and this view go
     * into the modal's data map so the modal can call updatePhoto on this field when it finishes.
     */
    private fun openPhotoModal(photo: AttachmentData) {
        val modalScreen = GardafenSdk.eventBus.getScreenByName(this.photoModalScreenName)
        if (modalScreen != null) {
            modalScreen.data.put("photo_data", photo)
            modalScreen.data.put("photo_modal_action_data", this)
            val photoUploadScreen = PhotoUploadScreen()
            photoUploadScreen.formScreen = modalScreen
            photoUploadScreen.photoUuid = photo.uuid
            // Each upload-screen flag mirrors one option string in the field params.
            photoUploadScreen.replacingPhoto =
                this.field.params.contains("TDFieldOptionSendBase64")
            photoUploadScreen.photoEnabled =
                this.field.params?.contains("TDFieldOptionShowFilePicker") == true
            photoUploadScreen.photoRequired =
                this.field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
            val barColor = this.field.screen.barColor
            if (barColor != null) {
                modalScreen.barColor = barColor
            }
            // Navigation prefers the nested controller's navigator when one exists, and otherwise
            // uses the activity navigator.
            val screenNavigator = mainActivity.navigator
            val childNavigator = screenNavigator.controller?.navigator
            if (childNavigator != null) {
                childNavigator.navigateTo(photoUploadScreen, null)
            } else {
                screenNavigator.navigateTo(photoUploadScreen, null)
            }
        }
    }

    /**
     * Opens the "edit_photo" dialog and stamps the tapped slot index on its "remove" and "edit"
     * fields. Without a screen or that dialog it returns silently.
     */
    private fun openEditDialog(index: Int) {
        val screen = this.field.screen ?: return
        val editDialog = FormDialogs.dialogByName(screen, "edit_photo")
        if (editDialog != null) {
            val fields = editDialog.fields
            val removeField = FormField.getFieldByName(fields, "remove")
            if (removeField != null) {
                FieldLabels.setLabel(removeField, "index", index)
            }
            val editField = FormField.getFieldByName(fields, "edit")
            if (editField != null) {
                if (this.field.params?.contains("TDFieldOptionDisableEdit") == true) {
                    // With TDFieldOptionDisableEdit set, the edit field is removed from the list
                    // the dialog holds, rather than being hidden.
                    fields.remove(editField)
                } else {
                    FieldLabels.setLabel(editField, "index", index)
                }
            }
            mainActivity.showFormDialog(controller, editDialog)
        }
    }

    /**
     * Syncs the pickers with photosArray by position. The picker at index n shows the thumbnail of
     * photo n, and every later picker is reset to empty.
     */
    private fun refreshPickers() {
        val it = pickersArray.iterator()
        var thumbnailWidth = 0
        while (it.hasNext()) {
            val pickerView = it.next()
            if (pickersArray.indexOf(pickerView) < photosArray.size) {
                val attachmentData =
                    photosArray[pickersArray.indexOf(pickerView)]
                // The thumbnail width is carried over from the last picker that had a non-zero
                // width. A picker that has not been measured yet reuses the previous width, or 0
                // if no picker had been measured before it.
                if (pickerView.getWidth() != 0) {
                    thumbnailWidth = pickerView.getWidth()
                }
                FilePicker.loadThumbnail(
                    getContext(),
                    thumbnailWidth,
                    pickerView,
                    attachmentData.uri,
                    attachmentData.pathTo
                )
            } else {
                pickerView.reset()
            }
        }
        // Show the rows needed for the current photos plus one free picker.
        var remaining: Int = photosArray.size + 1
        var rowIndex = 0
        while (remaining > 0 && rowIndex < rows.size) {
            rows.get(rowIndex).setVisibility(View.VISIBLE)
            // This branch is reached only on the last row that is needed, where fewer than four
            // slots remain. With 4 photos, remaining is 5: row 0 is shown, then remaining becomes
            // 2 on row 1, so children 0 and 1 are shown and child 2 is made INVISIBLE below.
            // remaining then becomes -1 and the loop stops.
            if (remaining < 4) {
                for (childIndex in 0..<remaining % 3) {
                    rows.get(rowIndex).getChildAt(childIndex).setVisibility(View.VISIBLE)
                }
            }
            // This applies only to full three-child rows after the first. It sets how many
            // trailing slots stay hidden on the last visible row.
            if (rowIndex > 0 && rows.get(rowIndex).getChildCount() == 3) {
                if (remaining == 1) {
                    // INVISIBLE still takes up layout space, so the shown pickers keep their
                    // places in the three-slot row. GONE would not.
                    rows.get(rowIndex).getChildAt(2).setVisibility(View.INVISIBLE)
                    rows.get(rowIndex).getChildAt(1).setVisibility(View.INVISIBLE)
                } else if (remaining == 2) {
                    rows.get(rowIndex).getChildAt(2).setVisibility(View.INVISIBLE)
                } else if (remaining == 3) {
                    rows.get(rowIndex).getChildAt(2).setVisibility(View.VISIBLE)
                }
            }
            remaining -= 3
            rowIndex++
        }
        // Only clears the error. Falling below the minimum here never raises it.
        if (photosArray.size >= minImages) {
            setErrorStatus(false)
        }
        // Every row after the last one needed is hidden with GONE, so slots freed by removed
        // photos disappear.
        var i: Int = rowIndex
        while (i < rows.size) {
            rows.get(i).setVisibility(View.GONE)
            i++
        }
    }

    override fun getFieldErrorMessage(): String? {
            // Uses the hidden "photo_minimum_error" text if it is present and non-empty, and
            // otherwise a default message that names minImages.
            var message =
                FormField.getFieldByName(this.field.screen.hiddenFields, "photo_minimum_error")
                    ?.text
            if (message.isNullOrEmpty()) {
                message = StringResources.format("Provide at least %s images.", minImages)
            }
            return message
        }

    override fun isErrorStatus(): Boolean = this.errorStatus

    /**
     * Starts a delayed transition first, so the color and visibility changes below animate within
     * the scene root.
     */
    override fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
        beginTransition()
        // Uses the same non-error color that init gives the title, and another value when there is
        // an error.
        titleView?.setTextColor(if (hasError) -3591910 else -11118761)
        // The error view appears only when there is an error and setErrorMessage has supplied
        // non-empty text.
        errorView.setVisibility(if (hasError && !errorView.getText().isNullOrEmpty()) View.VISIBLE else View.GONE)
        // Only pickers at or past photosArray.size, which are the empty slots, get the error flag.
        // With 2 photos, pickers 2 and up are flagged.
        val emptyPickers: List<AddPhotoButton> = pickersArray.filterIndexed { index: Int,
                                                                                   _: AddPhotoButton ->
            index > photosArray.size - 1
        }
        val it: Iterator<AddPhotoButton> = emptyPickers.iterator()
        while (it.hasNext()) {
            it.next().errorStatus = hasError
        }
    }

    override fun getFieldValue(): Any = buildFieldValue(false)

    /**
     * Returns one entry, keyed by the field name, that holds a list with one map per photo in
     * order. A missing uuid or description becomes "", and the uri key is left out when the uri is
     * null.
     */
    fun buildFieldValue(canUseBase64: Boolean): HashMap<*, *> {
        val arrayList =
            ArrayList<HashMap<String, Any?>>()
        for (attachmentData in photosArray) {
            val hashMap = HashMap<String, Any?>()
            var uuid = attachmentData.uuid
            if (uuid == null) {
                uuid = ""
            }
            hashMap.put("uuid", uuid)
            var description = attachmentData.title
            if (description == null) {
                description = ""
            }
            hashMap.put("description", description)
            val uri = attachmentData.uri
            if (uri != null) {
                hashMap.put("uri", uri)
            }
            // "image" carries pathTo only when the caller asks for it. getFieldValue passes false.
            if (canUseBase64) {
                hashMap.put("image", attachmentData.pathTo)
            }
            // With TDFieldOptionSendBase64 set, the encoded image is included if encoding has
            // already produced one. A photo whose encoding has not finished is sent without it.
            if (this.field.params.contains("TDFieldOptionSendBase64")) {
                val base64 = attachmentData.base64
                if (base64 != null) {
                    hashMap.put("image_base64", base64)
                }
            }
            arrayList.add(hashMap)
        }
        return hashMapOf(this.field.name to arrayList)
    }

    override fun meetsMinimum(): Boolean {
        return photosArray.size >= minImages
    }

    /** Valid once it holds its minimum of photos (its error message always tells that minimum). */
    override fun isValid(): Boolean = meetsMinimum()

    /**
     * Replaces and appends in a single pass. An edit removes entries whose base64 hash matches the
     * incoming photo. A new photo removes any entry with the same uuid, plus the entry named by
     * uuidRemove. The photo is then appended at the end, so a replaced photo moves to the last
     * slot.
     */
    override fun updatePhoto(
        photo: AttachmentData,
        isEdit: Boolean,
        uuidRemove: String?
    ) {
        if (isEdit) {
            // Encoding runs on its own thread and fills photo.base64 and base64hashCode when it
            // finishes. The removal loop below runs without waiting for it.
            ThreadProvider
                .newThread({ encodeBase64(photo) }, "getBase64String").start()
        }
        val it = photosArray.iterator()
        while (it.hasNext()) {
            val attachmentData = it.next()
            if (isEdit) {
                if (attachmentData.base64hashCode == photo.base64hashCode) {
                    it.remove()
                }
            } else if (attachmentData.uuid == photo.uuid) {
                it.remove()
            } else if (uuidRemove != null && uuidRemove == attachmentData.uuid) {
                it.remove()
            }
        }
        photosArray.add(photo)
        refreshPickers()
    }

    /**
     * Streams the image in 10 KiB chunks through a Base64 encoder into memory. Any exception is
     * logged, and the photo's base64 fields are left unchanged.
     */
    private fun encodeBase64(photo: AttachmentData) {
        try {
            val inputStream =
                AttachmentUtils.openUriStream(
                    mainActivity,
                    photo
                )
            val buffer = ByteArray(10240)
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Base64.DEFAULT wraps lines with newlines.
            val base64OutputStream =
                Base64OutputStream(byteArrayOutputStream, Base64.DEFAULT)
            while (true) {
                val read = inputStream.read(buffer)
                if (read != -1) {
                    base64OutputStream.write(buffer, 0, read)
                } else {
                    // Closing the Base64 stream flushes the last partial group and its padding, so
                    // the buffer is complete only after this call.
                    base64OutputStream.close()
                    val encoded = byteArrayOutputStream.toString()
                    photo.base64 = encoded
                    photo.base64hashCode = encoded.hashCode()
                    return
                }
            }
        } catch (e: Exception) {
            TdLog.logError(this, "error encoding base64")
        }
    }

    /**
     * Reads "modal_screen" from the screen. When the value is a JSONObject, it is parsed through
     * the registered String parser. When the value is a plain String, it is used directly.
     * Anything unresolved falls back to "ConsultationPhotoModal".
     */
    private val photoModalScreenName: String
        get() {
            val screen = this.field.screen
            if (screen != null) {
                val value = AppUtils.getScreenValue(screen, "modal_screen")
                val name: String? = if (value is JSONObject) {
                    val deserializers = JsonDeserializers
                    // When no String parser is registered, the thrown IllegalStateException is
                    // caught by runCatching and logged. The name then falls through to the cast
                    // below, which yields null for a JSONObject.
                    val result = runCatching {
                        deserializers.jsonDeserializableMap[String::class] as JsonParser<String>?
                            ?: throw IllegalStateException(
                                "No [" + JsonParser::class.simpleName + "] found for class " + String::class +
                                    ". It should be added manually to " + JsonDeserializers::class.qualifiedName +
                                    ".jsonDeserializableMap"
                            )
                    }
                    val error = result.exceptionOrNull()
                    if (error != null) {
                        TdLog.logError(deserializers, error.message)
                    }
                    val parser = result.getOrNull()
                    parser?.fromJsonOrNull(value) ?: value as? String
                } else {
                    value as? String
                }
                if (name != null) {
                    return name
                }
            }
            return "ConsultationPhotoModal"
        }

    /**
     * The error text starts hidden with a leading error icon. Its color is then reset to the same
     * value setErrorStatus uses for the title in error.
     */
    private fun createErrorView(): TextView {
        val errorText = AppCompatTextView(getContext())
        errorText.setId(View.generateViewId())
        errorText.setVisibility(View.GONE)
        errorText.setCompoundDrawablePadding(DensityUtils.dp(8))
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = DensityUtils.dp(4)
        layoutParams.topMargin = DensityUtils.dp(8)
        errorText.setLayoutParams(layoutParams)
        errorText.setTextColor(Color.BLACK)
        errorText.setCompoundDrawablesWithIntrinsicBounds(DrawableRes.errorIcon, 0, 0, 0)
        StyleApplier.applyTextColor(errorText, -3591910)
        return errorText
    }

    private fun createPicker(
        parent: LinearLayout,
        color: Int
    ): AddPhotoButton {
        // The second argument is false only for the third slot in a row, where the parent already
        // holds two children.
        val pickerView =
            AddPhotoButton(mainActivity, parent.getChildCount() != 2)
        pickerView.setOnClickListener(pickerClickListener)
        parent.addView(pickerView)
        return pickerView
    }

    /**
     * Finds the tapped slot's position as row * 3 + child index by scanning every row. A child
     * matches if it is the view itself or a group that contains it. If nothing matches, the index
     * stays -1.
     */
    private fun onPickerClicked(view: View) {
        val it: Iterator<LinearLayout> = rows.iterator()
        var rowIndex = 0
        var itemIndex = -1
        while (it.hasNext()) {
            val viewGroup = it.next()
            val childCount = viewGroup.getChildCount()
            if (childCount > 0) {
                var childIndex = 0
                while (true) {
                    val nextIndex = childIndex + 1
                    val childAt = viewGroup.getChildAt(childIndex)
                    if (childAt == view || (childAt is ViewGroup && childAt.indexOfChild(view) != -1)) {
                        itemIndex = (rowIndex * 3) + childIndex
                        break
                    }
                    if (nextIndex >= childCount) {
                        break
                    }
                    childIndex = nextIndex
                }
            }
            rowIndex++
        }
        mainActivity.hideKeyboard()
        // A picker that shows a thumbnail opens the edit dialog. An empty picker opens the file
        // picker with the two option flags from the params.
        if ((view as AddPhotoButton).isPreviewImageSet()) {
            openEditDialog(itemIndex)
        } else {
            photoSelector.configure(
                this.field.params?.contains("TDFieldOptionShowFilePicker") == true,
                this.field.params?.contains("TDFieldOptionSuppressPhotoOptions") == true
            )
        }
    }

    private fun beginTransition() {
        val sceneRoot = sceneRootForTransition
        if (sceneRoot != null) {
            TransitionManager.beginDelayedTransition(sceneRoot)
        }
    }

    private val sceneRootForTransition: ViewGroup?
        get() = sceneRootLazy.value

    override fun reset() {
    }

    /**
     * Accepts only a HashMap with an "attached_images" list and otherwise does nothing. Each item
     * must be a HashMap, or the cast throws.
     */
    override fun setFieldValue(value: Any) {
        if (value !is HashMap<*, *>) return
        val attachedImages = value["attached_images"] as? ArrayList<*> ?: return
        for (item in attachedImages) {
            val imageMap = item as HashMap<*, *>
            // Builds each attachment from the "image", "description" and "uuid" values in that
            // order. A uri is kept only when it is already a Uri.
            val attachmentData =
                AttachmentData(
                    imageMap["image"] as String?,
                    imageMap["description"] as String?,
                    imageMap["uuid"] as String?
                )
            val uri = imageMap["uri"]
            if (uri is Uri) {
                attachmentData.uri = uri
            }
            photosArray.add(attachmentData)
        }
        // Thumbnails need a measured width, so refreshPickers waits for the first layout in which
        // the container has a non-zero width. The listener then removes itself so it runs only
        // once.
        photoContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                if (photoContainer.getWidth() != 0) {
                    refreshPickers()
                    photoContainer.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    override fun getFormErrorModel(): FormErrorModel? = errorHandler.getFormErrorModel()

    override fun applyTitleStyle() {
        titleView?.let { StyleApplier.applyStyle(it, LabelTextStyles.captionMedium) }
    }

    override fun setErrorMessage(message: String?) {
        errorView.setText(message)
    }

    override fun getBottomMargin(): Int {
        // The bottom margin comes from a dimension resource.
        return getResources().getDimensionPixelSize(Dimens.bottomMargin)
    }
}
