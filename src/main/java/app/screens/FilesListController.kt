/*
 * Builds the rows of a files list from the files array under the screen's screen_data, turning
 * each entry into a row bound to this controller. On the FilesList screen the title is the
 * screen's own title.
 */
package app.screens

import com.gardafen.members.sdk.data.FileData
import messages.FileMessageRowData
import org.json.JSONArray
import org.json.JSONObject

class FilesListController : BaseListController() {

    override val fileList: JSONArray?
        get() {
            val screenData = formScreen.data.get("screen_data") as? JSONObject
            return screenData?.optJSONArray("files")
        }

    override fun loadFiles() {
        // Rows are cleared first, so each load replaces the list. A null array leaves it empty,
        // and entries that aren't objects or fail to deserialize are skipped.
        fileRows.clear()

        val files = filesArray ?: return
        for (i in 0 until files.length()) {
            val fileJson = files.optJSONObject(i) ?: continue
            val fileInfo = FileData.JsonDeserializer.fromJsonOrNull(fileJson) ?: continue
            val fileRow = FileMessageRowData(file = fileInfo, controller = this)
            fileRows.add(fileRow)
        }
    }

    override fun getListTitle(isEmpty: Boolean): String =
        if (formScreen.name == "FilesList") formScreen.title else super.getListTitle(isEmpty)
}
