/*
 * Builds message row data from a file's filename and raw data, with an empty second argument.
 */
package messages

import com.gardafen.members.sdk.data.FileData
import screens.ScreenController

class FileMessageRowData(val file: FileData, controller: ScreenController) :
    MessageRowData(file.filename, "", file.rawData, controller)
