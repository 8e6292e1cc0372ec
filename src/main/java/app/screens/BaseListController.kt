/*
 * Builds a file list screen once the screen is bound. The served "screen_data" array is read into
 * filesArray and parsed into FileMessageRowData rows. Each row becomes a tappable TextView in a
 * vertical LinearLayout added to the container, and the title depends on whether any row survived
 * parsing.
 */
package app.screens

import android.widget.LinearLayout
import android.widget.TextView
import com.gardafen.members.sdk.GardafenSdk
import com.gardafen.members.sdk.data.FieldAction
import com.gardafen.members.sdk.data.FileData
import com.gardafen.members.sdk.data.FormScreen
import messages.FileMessageRowData
import org.json.JSONArray
import screens.ScreenController

/**
 * A screen that lists files under its fields: a title, then one row per file. A tapped row runs
 * the screen's action with the file's data.
 */
open class BaseListController : ScreenController() {
    val fileRows: MutableList<FileMessageRowData> = ArrayList()
    var filesArray: JSONArray? = null
    var listView: LinearLayout? = null

    /** The served files: the screen data "screen_data" when it is an array. */
    open val fileList: JSONArray?
        get() = formScreen.data["screen_data"] as? JSONArray

    /** One row per file of filesArray. */
    open fun loadFiles() {
        fileRows.clear()
        // A missing array leaves fileRows empty, since it was cleared first. Entries that are not
        // objects or fail to deserialize are skipped, so a three-entry array with one bad item
        // gives two rows.
        val files = filesArray ?: return
        for (i in 0 until files.length()) {
            val file = files.optJSONObject(i) ?: continue
            FileData.JsonDeserializer.fromJsonOrNull(file)?.let { fileRows.add(FileMessageRowData(it, this)) }
        }
    }

    /** The screen's title, or the localized "No files" when there is none to list. */
    open fun getListTitle(isEmpty: Boolean): String =
        if (isEmpty) GardafenSdk.baseHelper.getLocalizedString("No files") else formScreen.title

    override fun onScreenBound(screen: FormScreen) {
        super.onScreenBound(screen)
        listView = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        container.addView(listView)
        filesArray = fileList
        loadFiles()
        // This is checked after loadFiles, so an array whose entries all fail to parse also shows
        // "No files".
        titleView.text = getListTitle(fileRows.isEmpty())
        for (row in fileRows) {
            listView?.addView(TextView(activity).apply {
                text = row.title
                setOnClickListener { onFileSelected(row) }
            })
        }
    }

    private fun onFileSelected(row: FileMessageRowData) {
        // Without a screen action the tap does nothing. Otherwise a new FieldAction copies the
        // type and value and carries the row's raw data instead.
        val action = formScreen.action ?: return
        handleAction(FieldAction().apply {
            type = action.type
            value = action.value
            data = row.rawData
        }, null)
    }
}
