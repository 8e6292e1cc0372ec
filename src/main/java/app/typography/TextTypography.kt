/*
 * Describes a text style as a font, a size and an optional line height, built either from JSON or
 * from a field layout. Both builders return null unless the font and size are present and
 * readable. Line height never blocks the result.
 */
package app.typography

import app.ui.logError
import com.gardafen.members.sdk.data.FieldLayout
import org.json.JSONObject
import kotlin.math.roundToInt

data class TextTypography(
	val font: FontFamily,
	val textSize: Float,
	val lineHeight: Int?
) {
	companion object Factory {
		fun fromJson(rawData: JSONObject): TextTypography? {
			val fontValue: String? = if (rawData.has("font") && !rawData.isNull("font")) {
				try {
					rawData.getString("font")
				} catch (e: Exception) {
					rawData.logError(e.message)
					null
				}
			} else {
				null
			}
			// A font string that FontFamily does not map to a value also rejects the whole
			// typography.
			val font = fontValue?.let {
				FontFamily.getEnumFromValue(it)
			} ?: return null

			val textSizeValue: Double? = if (rawData.has("text_size") && !rawData.isNull("text_size")) {
				try {
					rawData.getDouble("text_size")
				} catch (e: Exception) {
					rawData.logError(e.message)
					null
				}
			} else {
				null
			}
			// The size is read as a double and narrowed to Float, so 18 becomes 18f.
			val textSize = textSizeValue?.toFloat() ?: return null

			// Line height is optional: a missing or unreadable value keeps the typography valid
			val lineHeight: Int? = if (rawData.has("line_height") && !rawData.isNull("line_height")) {
				try {
					rawData.getInt("line_height")
				} catch (e: Exception) {
					rawData.logError(e.message)
					null
				}
			} else {
				null
			}

			return TextTypography(
				font = font,
				textSize = textSize,
				lineHeight = lineHeight
			)
		}


		fun fromData(fieldLayout: FieldLayout?): TextTypography? {
			if (fieldLayout == null) return null

			val font = fieldLayout.font ?: return null
			val size = fieldLayout.fontSize ?: return null

			// The layout's line height is rounded to the nearest Int, so 23.5 becomes 24.
			return TextTypography(font, size, fieldLayout.lineHeight?.roundToInt())
		}
	}
}
