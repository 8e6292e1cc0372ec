/*
 * Wraps an inbox message as row data: its title, a SpannableStringBuilder of its subtitle, null,
 * its raw data and true go to MessageRowData.
 */
package messages

import android.text.SpannableStringBuilder
import screens.ScreenController
import inbox.MessageV2
import colors.ColorManager

data class MessageInboxTableRowData(
    val tdMessageV2: MessageV2,
    val controller: ScreenController?,
    val rowPosition: Int? = null,
    val colorManager: ColorManager
) :
    MessageRowData(
        tdMessageV2.title,
        SpannableStringBuilder(tdMessageV2.subtitle),
        null,
        tdMessageV2.rawData,
        true,
        controller
    )
