/*
 * Helpers for form field attachments and small view tweaks. They read attachment JSON from a
 * field's labels and pick a file-type icon by lowercased extension, with a default for a null or
 * unmatched one. They also set an icon with margins, format byte counts, map the UNSET sentinel to
 * null and compare ranges.
 */
package app.util

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import api.FileResult.MediaTypeCheck
import units.dp
import app.ui.AppUtils
import app.ui.FieldLabels
import app.values.SpecialValue.UNSET
import com.gardafen.members.sdk.data.Attachment
import com.gardafen.members.sdk.data.FormField
import form.DrawableRes
import java.util.Locale
import org.json.JSONArray

/**
 * The "attachments" array takes priority. A lone "attachment" object is wrapped in a one-element
 * array, and if neither exists the result is null.
 */
fun FormField.getAttachments(): JSONArray? {
    val array = FieldLabels.getLabels(this)?.optJSONArray("attachments")

    if (array != null) {
        return array
    }

    val attachment = FieldLabels.getLabels(this)?.optJSONObject("attachment")

    if (attachment != null) {
        return JSONArray().apply {
            put(attachment)
        }
    }
    return null
}

@SuppressLint("DefaultLocale")
fun ImageView.setAttachmentIcon(attachment: Attachment?) {
    val resId = when (attachment?.attachmentExtension?.lowercase(Locale.getDefault())) {
        MediaTypeCheck.PDF.extension -> DrawableRes.PDF
        MediaTypeCheck.DOC.extension -> DrawableRes.DOC
        MediaTypeCheck.DOCX.extension -> DrawableRes.DOCX
        MediaTypeCheck.XLS.extension -> DrawableRes.XLS
        MediaTypeCheck.XLSX.extension -> DrawableRes.XLSX
        MediaTypeCheck.GIF.extension -> DrawableRes.GIF
        else -> DrawableRes.DEFAULT
    }
    setImageResource(resId)
}

fun ImageView.setIconWithMargin(iconRes: Int, defaultLeft: Int, defaultRight: Int) {
    visibility = View.VISIBLE
    setImageResource(iconRes)
    (layoutParams as LinearLayout.LayoutParams).apply {
        leftMargin = defaultLeft
        rightMargin = if (AppUtils.isTablet()) 8.dp() else defaultRight
        this@setIconWithMargin.layoutParams = this
    }
}

/**
 * Integer division drops fractions before toFloat. For example, 500 gives "500 byte", 1500 gives
 * "1 KB", and 3000000 gives 2929 KB and so "2.0 MB".
 */
fun formatFileSize(bytes: Int): String {
    val kilobyte = bytes / 1024
    return when {
        kilobyte in 1..1023 -> "$kilobyte KB"
        kilobyte in 1024..1024 * 1024 -> "${(kilobyte / 1024).toFloat()} MB"
        kilobyte >= 1024 * 1024 + 1 -> "${(kilobyte / 1024 / 1024).toFloat()} GB"
        else -> "$bytes byte"
    }
}

fun Int.nullIfUnset() =
    if (this == UNSET.value) null else this

/**
 * Compares only the endpoints: 1..10 containsRange 3..4 is true, and the reverse is false.
 */
infix fun IntRange.containsRange(subRange: IntRange) =
    this.first <= subRange.first &&
            this.last >= subRange.last &&
            this.step == subRange.step
