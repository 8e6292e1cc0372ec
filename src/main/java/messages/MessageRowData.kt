/*
 * Holds one row of a message or file list: texts, an optional accessory, served JSON and whether a
 * tap selects it.
 */
package messages

import org.json.JSONObject
import screens.ScreenController

/**
 * One row of a message or file list: title, subtitle, an optional accessory, the served data it
 * stands for, whether a tap selects it, and the screen that shows it.
 */
open class MessageRowData(
    val title: String?,
    val subtitle: CharSequence,
    val accessory: Any?,
    val rawData: JSONObject?,
    val selectable: Boolean,
    controller: ScreenController?
) {
    /**
     * A shorthand for a row with no accessory that a tap can select.
     */
    constructor(title: String?, subtitle: CharSequence, rawData: JSONObject?, controller: ScreenController?) :
        this(title, subtitle, null, rawData, true, controller)
}
